/*
 * Gives a member chosen by the request a verified email-otp authenticator that sends codes to the
 * member's registered address, for any caller allowed to view that member. It scans the member's
 * existing email-otp authenticators and refuses if a verified one with empty data already exists.
 * Otherwise it reuses an unverified one with empty data or inserts a new one, then writes the
 * result as XML or JSON.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;
import java.util.List;

@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateAuthenticatorForMember implements Generator, SingleCheck {

	@Override
	public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
		// Permission is tied to the member named in the request, not to the signed-in caller.
		return new ViewMemberCheck(req.getMember());
	}

	@Override
	public void process(GeneratorRequest req, GeneratorResponse res)throws GeneratorException, DatabaseException, IOException {
		Member member = req.getMember();
		assert member != null;

		Database db = req.getDatabase();

		Authenticator authenticator = null;
		try {
			AuthenticatorType type = AuthenticatorType.EMAIL_OTP;

			// Get the member's authenticators
			List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMemberType(db, member.getId(), type.id());

			// Analyze what to do
			for (Authenticator existing : authenticators) {
				String email = ConfidentialData.getData(existing);
				// Only entries with null or empty data stand for the registered address;
				// authenticators aimed at a specific email are skipped. A verified one ends the
				// request at once, even if an unverified candidate was found earlier in the list.
				if (email == null || email.isEmpty()) {
					if (existing.isVerified()) {
						res.setError(GeneratorStatus.BAD_REQUEST, "Unable to create another email-otp verified authenticator");
						return;
					}
					// Use that authenticator instead
					authenticator = existing;
					authenticator.setVerified(true);
				}
			}

			// A new record is inserted already verified, with empty data so that codes go to the
			// registered address. A reused one keeps its identity and only has its verified flag
			// set here.
			if (authenticator == null) {
				// Create a new authenticator
				authenticator = new Authenticator();
				authenticator.setType(type.id());
				ConfidentialData.setData(authenticator, "");
				authenticator.setName("Email to your registered email");
				authenticator.setMember(member);
				authenticator.setVerified(true);
				authenticator.insert(db);
				SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Admin created authenticator {}", authenticator);
			}
			else {
				// Already existing and just needing verification
				authenticator.setVerified(true);
				SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Admin verified authenticator {}", authenticator);
			}


		} catch (IllegalArgumentException ex) {
			res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
			return;
		}

		UniversalPrinter out = res.getUniversalWriter();
		out.startObject("authenticator-creation");
		out.writeAuthenticator(authenticator);
		out.endObject();

		out.flush();
	}

}
