/*
 * Creates one second-factor authenticator of a requested type for the signed-in member, stores it
 * unverified and writes it back as XML or JSON. process checks the type string, caps how many of
 * that type the member may hold through hasReachedMaxAuthenticators, then hands the request to
 * createAuthenticator. That method dispatches to a per-type builder that fills in the type id,
 * display name, confidential data or parameters. Builders signal bad input by throwing
 * IllegalArgumentException or InvalidPhoneNumber, which process turns into a BAD_REQUEST with no
 * partial output; the response body is written only after a successful insert.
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
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.sms.InvalidPhoneNumber;
import com.obvavik.base.mfa.sms.PhoneNumber;
import com.obvavik.base.mfa.totp.TOTP;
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
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Request to create an authenticator for the authenticated member.
 *  1. A new email-otp authenticator for the member
 *  2. A new sms-otp authenticator for the member
 *  3. A new totp authenticator for the member
 *  4. A new recovery authenticator for the member
 *  5. A new webauthn authenticator for the member
 *  
 * Authenticators are created with verified=false so the member can choose 
 * what they want to do next.
 * 
 */
@Requires(database=true, parameters="type")
	@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateAuthenticator implements Generator, SingleCheck {

	@Override
	public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
		return new AuthenticatedInternalCheck();
	}

	@Override
	public void process(GeneratorRequest req, GeneratorResponse res)throws GeneratorException, DatabaseException, IOException {

		Member member = req.getAuthenticatedMember();
		assert member != null;

		String requestedType = req.getParameter(StandardParameters.type);
		assert requestedType != null; // if null, would return BAD_REQUEST earlier

		// The string is checked against the supported ids before conversion, so an unknown type is
		// rejected before any database lookup.
		if (!MFA.isSupportedType(requestedType)) {
			res.setError(GeneratorStatus.BAD_REQUEST, "Unsupported authenticator type");
			return;
		}

		// name is optional; when it is absent, the builder's default display name is kept.
		String name = req.getParameter(StandardParameters.name);

		Database db = req.getDatabase();
		Authenticator authenticator;

		try {
			AuthenticatorType type = AuthenticatorType.fromId(requestedType);

			// check number of authenticators with same type
			List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMemberType(db, member.getId(), requestedType);

			// The count covers the member's existing authenticators of this type as returned by
			// listAuthenticatorsForMemberType; for example, a member already holding two TOTP
			// authenticators may add a third but not a fourth.
			if (hasReachedMaxAuthenticators(type, authenticators.size())) {
				res.setError(GeneratorStatus.BAD_REQUEST, "Unable to create more authenticators of this type");
				return;
			}

			// Now, create the authenticator
			authenticator = createAuthenticator(req, type);
			// The member is attached only here, after the builder returns, because the builders
			// take no member argument.
			authenticator.setMember(member);
			if (name != null)
				authenticator.setName(name);

			// Every new authenticator starts unverified, whatever the builder set, and is inserted
			// in that state.
			authenticator.setVerified(false);
			authenticator.insert(db);
			SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Created authenticator {}", authenticator);

		} catch (IllegalArgumentException ex) {
			// Validation messages from the builders, such as "Invalid digits" or "Missing phone
			// number", go back to the caller as the error text.
			res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
			return;
		} catch (InvalidPhoneNumber ex) {
			res.setError(GeneratorStatus.BAD_REQUEST, "Invalid phone number");
			return;
		}

		// Both catch branches have already returned, so output is reached only when the insert
		// went through.
		UniversalPrinter out = res.getUniversalWriter();
		out.startObject("authenticator-creation");
		out.writeAuthenticator(authenticator);
		out.endObject();

		out.flush();
	}

	// digits and algorithm are read for every type but used only by the TOTP branch; digits
	// arrives as a long defaulting to 6 and is narrowed to int, and algorithm defaults to "sha1".
	// A null type is rejected the same way as an unknown one, and the final throw covers any enum
	// value the switch does not list.
	private Authenticator createAuthenticator(GeneratorRequest req, @Nullable AuthenticatorType type) throws IllegalArgumentException, InvalidPhoneNumber {
		if (type == null)
			throw new IllegalArgumentException("Unsupported authenticator type");

		int digits  = (int)req.getParameter("digits",6L);
		String algorithm = req.getParameter("algorithm", "sha1");

		switch (type) {
			case EMAIL_OTP:
				return createEmailAuthenticator(req.getParameter(StandardParameters.email));
			case SMS_OTP:
				return createSMSAuthenticator(req.getParameter("phone"));
			case TOTP:
				return createTOTPAuthenticator(digits, algorithm);
			case WEBAUTHN:
				return createWebAuthnAuthenticator(req.getParameter("attachment"), req.getParameter("hints"));
			case RECOVERY:
				return createRecoveryAuthenticator();
		}
		throw new IllegalArgumentException("Unsupported authenticator type");
	}

	private Authenticator createEmailAuthenticator(@Nullable String email) throws IllegalArgumentException {
		Authenticator authenticator = new Authenticator();
		authenticator.setType(AuthenticatorType.EMAIL_OTP.id());
		// A non-empty email is validated and stored as the target address; a missing or empty one
		// stores an empty string, which stands for the member's registered address.
		if (email != null && !email.isEmpty()) {
			if (!Emails.isAddress(email))
				throw new IllegalArgumentException("Invalid email address");
			ConfidentialData.setData(authenticator, email);
			authenticator.setName("Email to "+email);
		}
		else {
			ConfidentialData.setData(authenticator, "");
			authenticator.setName("Email to your registered email");
		}
		return authenticator;
	}


	private Authenticator createSMSAuthenticator(@Nullable String phone) throws IllegalArgumentException, InvalidPhoneNumber {
		if (phone == null)
			throw new IllegalArgumentException("Missing phone number");
		// PhoneNumber.of throws InvalidPhoneNumber for input it cannot parse. Its string form is
		// what gets stored, and the last four characters of that string become the display name,
		// so a number ending in 1234 is named "SMS phone ending in 1234".
		String phoneE164 = PhoneNumber.of(phone).toString();

		Authenticator authenticator = new Authenticator();
		authenticator.setType(AuthenticatorType.SMS_OTP.id());
		ConfidentialData.setData(authenticator, phoneE164);
		authenticator.setName("SMS phone ending in "+phoneE164.substring(phoneE164.length()-4));
		return authenticator;
	}

	private Authenticator createTOTPAuthenticator(int digits, String algorithm) throws IllegalArgumentException {
		if (!TOTP.isValidCodeLength(digits))
			throw new IllegalArgumentException("Invalid digits");
		if (!TOTP.isValidAlgorithm(algorithm))
			throw new IllegalArgumentException("Invalid algorithm");

		Authenticator authenticator = new Authenticator();
		authenticator.setType(AuthenticatorType.TOTP.id());
		// A fresh secret is generated here and kept as confidential data, while digits and
		// algorithm are stored separately through TOTP.setParameters.
		ConfidentialData.setData(authenticator, TOTP.newSecret());
		authenticator.setName("Authenticator app");
		TOTP.setParameters(authenticator, digits, algorithm);
		return authenticator;
	}

	private Authenticator createWebAuthnAuthenticator(@Nullable String attachment, @Nullable String hints) {
		Authenticator authenticator = new Authenticator();
		authenticator.setType(AuthenticatorType.WEBAUTHN.id());

		// Unrecognised attachment or hint values are dropped rather than rejected, so a WebAuthn
		// authenticator is still created when both are invalid.
		String validAttachment = filterAttachment(attachment);
		if (validAttachment != null)
			authenticator.putParameter("attachment", validAttachment);

		String validHints = filterHints(hints);
		if (validHints != null)
			authenticator.putParameter("hints", validHints);

		authenticator.setName("Device, passkey or security key");
		return authenticator;
	}

	private Authenticator createRecoveryAuthenticator() {
		Authenticator authenticator = new Authenticator();
		authenticator.setType(AuthenticatorType.RECOVERY.id());
		// The name states a count of 10, matching the ten codes generated on the next line.
		authenticator.setName("Backup codes (10 left)");
		ConfidentialData.setData(authenticator, BackupCodes.newBackupCodes(10).asData());
		return authenticator;
	}

	// WebAuthn allows up to 10, TOTP up to 3 and every other type only one. count is the number
	// already held, so the check fails once count reaches the limit.
	private boolean hasReachedMaxAuthenticators(AuthenticatorType type, int count) {
		if (type == AuthenticatorType.WEBAUTHN)
			return count >= 10;
		else if (type == AuthenticatorType.TOTP)
			return count >= 3;
		return count >= 1;
	}

	// Keeps only the three known hint values, in first-seen order, dropping duplicates and unknown
	// parts; for example, "hybrid,usb,hybrid,security-key" becomes "hybrid,security-key". Parts
	// are compared exactly, so a part with surrounding spaces counts as unknown, and null is
	// returned when nothing survives.
	private static String filterHints(@Nullable String hints) {
		if (hints == null)
			return null;
		StringBuilder filtered = new StringBuilder();
		for (String part : hints.split(",")) {
			if ((part.equals("security-key") || part.equals("client-device") || part.equals("hybrid"))
					&& filtered.indexOf(part) < 0) {
				if (filtered.length() > 0)
					filtered.append(",");
				filtered.append(part);
			}
		}
		if (filtered.length() > 0)
			return filtered.toString();
		return null;
	}

	// Only the exact values "platform" or "cross-platform" pass; anything else, including null,
	// yields null.
	private static String filterAttachment(@Nullable String attachment) {
		if (attachment == null)
			return null;
		if (attachment.equals("platform") || attachment.equals("cross-platform"))
			return attachment;
		return null;
	}

}
