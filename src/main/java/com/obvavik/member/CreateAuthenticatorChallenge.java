/*
 * Starts verification of one of the signed-in member's authenticators by asking
 * MFA.createChallenge for a challenge and reporting the outcome. The authenticator is looked up by
 * its id together with the member's id. The result object always carries a success flag, status id
 * and message, and the challenge's own fields are printed only when a challenge was produced.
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
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

@Requires(database=true, parameters="authenticator")
@Output(types={OutputType.XML, OutputType.JSON})
public class CreateAuthenticatorChallenge implements Generator, SingleCheck {

	@Override
	public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
		return new AuthenticatedInternalCheck();
	}

	@Override
	public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

		Member member = req.getAuthenticatedMember();
		assert member != null;
		Database db = req.getDatabase();

		String authId = req.getParameter(StandardParameters.authenticator);
		assert authId != null; // is null, then would return BAD_REQUEST earlier

		// Get the authenticator to verify, which must belong to the authenticated member
		Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);
		// The lookup is keyed by both the member's id and the authenticator id; when it finds
		// nothing, no challenge is attempted.
		if (authenticator == null) {
			res.setError(GeneratorStatus.BAD_REQUEST, "No matching authenticator to verify");
			return;
		}

		// Create challenge request
		ChallengeRequest challengeRequest = MFA.createChallenge(db, authenticator, member);
		Challenge challenge = challengeRequest.getChallenge();

		UniversalPrinter out = res.getUniversalWriter();
		out.startObject("challenge-request");
		// These three fields are written even when the challenge request did not succeed, and no
		// error status is set in that case, so callers must read success from the body.
		out.field("successful", challengeRequest.isSuccessful());
		out.field("status", challengeRequest.getStatus().id());
		out.field("message", challengeRequest.getMessage());
		// getChallenge may return null, and then only the three status fields appear in the
		// object.
		if (challenge != null) {
			challenge.print(out);
		}
		out.endObject();
		out.flush();
	}

}
