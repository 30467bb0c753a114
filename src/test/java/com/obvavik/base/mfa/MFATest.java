package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;

import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.sms.InvalidPhoneNumber;
import com.obvavik.base.mfa.sms.PhoneNumber;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.service.TestServer;

/**
 * Authenticators: their confidential data stored encrypted, TOTP set-up URLs, phone numbers, and
 * challenges that send a code by email (to a local SMTP listener) or SMS (stand-in).
 */
class MFATest {

  /**
   * An unsaved authenticator of the given type; its data goes through ConfidentialData, which
   * needs the web application's key.
   */
  private static Authenticator authenticator(AuthenticatorType type, String data) {
    Authenticator auth = new Authenticator();
    auth.setType(type.id());
    ConfidentialData.setData(auth, data);
    return auth;
  }

  @Test
  void confidentialDataAndTOTP() throws Exception {
    TestServer.webapp(); // the key is kept in the web application
    String secret = TOTP.newSecret();
    // 32 characters of the Base32 alphabet, A to Z and 2 to 7, at 5 bits each: 160 bits.
    assertTrue(secret.matches("[A-Z2-7]{32}"), secret);
    Authenticator auth = authenticator(AuthenticatorType.TOTP, secret);
    // The stored data differs from the secret, and decrypting gives it back unchanged.
    assertNotEquals(secret, auth.getData());
    assertEquals(secret, ConfidentialData.getData(auth));
    TOTP.setParameters(auth, 8, "SHA256");
    // The label and issuer are percent-encoded (space as %20, @ as %40); the period stays 30
    // whatever the digits and algorithm.
    assertEquals("otpauth://totp/ps.example:j%20smith%40example.org?secret=" + secret
        + "&issuer=ps.example&algorithm=SHA256&digits=8&period=30",
        TOTP.getAuthenticatorOTPAuthURL(auth, "j smith@example.org", "ps.example"));
  }

  @Test
  void phoneNumbersAndSMS() throws Exception {
    TestServer.webapp();
    // Spaces, brackets and dashes are dropped and a leading 00 reads as +; a number without a
    // country code is refused.
    assertEquals("+61212345678", PhoneNumber.of("+61 (2) 1234-5678").toString());
    assertEquals("+61212345678", PhoneNumber.of("0061 2 1234 5678").toString());
    assertThrows(InvalidPhoneNumber.class, () -> PhoneNumber.of("02 1234 5678"));
    try (Database db = Database.open()) {
      Member member = DatabaseQuery.getMemberById(db, TestDatabase.get().memberId);
      ChallengeRequest sms = MFA.createChallenge(db, authenticator(AuthenticatorType.SMS_OTP, "+61212345678"), member);
      assertEquals("sent", sms.getStatus().id());
      Authenticator unknown = new Authenticator();
      unknown.setType("carrier-pigeon");
      // An unknown type gives the status unsupported, not an exception.
      assertEquals("unsupported", MFA.createChallenge(db, unknown, member).getStatus().id());
    }
  }

  @Test
  void emailChallengeSendsCode() throws Exception {
    TestServer.webapp();
    Wiser smtp = Wiser.create(SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()));
    smtp.start();
    Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", InetAddress.getLoopbackAddress().getHostAddress());
    Settings.set(SettingsFile.GLOBAL, "smtpServerPort", String.valueOf(smtp.getServer().getPortAllocated()));
    try (Database db = Database.open()) {
      Member member = DatabaseQuery.getMemberById(db, TestDatabase.get().memberId);
      // Empty data: the member's own address
      ChallengeRequest req = MFA.createChallenge(db, authenticator(AuthenticatorType.EMAIL_OTP, ""), member);
      assertTrue(req.isSuccessful(), req.getMessage());
      // The listener is new to this test, so its first message is the challenge.
      assertEquals(1, smtp.getMessages().size());
      MimeMessage mail = smtp.getMessages().get(0).getMimeMessage();
      assertEquals(member.getEmail(), mail.getAllRecipients()[0].toString());
      // The code is six digits followed by a full stop.
      Matcher code = Pattern.compile("code for .* is (\\d{6})\\.").matcher((String) mail.getContent());
      assertTrue(code.find(), (String) mail.getContent());
    } finally {
      // Stopped in finally so a failed assertion does not leave the listener bound; the settings
      // it changed are then set back from the web application.
      smtp.stop();
      TestServer.webapp(); // the settings as the web application has them
    }
  }
}
