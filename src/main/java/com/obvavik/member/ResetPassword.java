package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Four processes are possible
 * - 1/ process where member enters only the email address. Reset password email sent
 * - 2/ process where member clicks the reset password link from inside the email
 * - 3/ process where an admin change password for a user. This is a 2-step process similar to 1/
 * - 4/ override process where admin sets a new password for a user
 */
@Requires(database=true)
@Output(types={OutputType.JSON,OutputType.XML})
@PublicAPI
public final class ResetPassword implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResetPassword.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Passing admin=true requires account-management rights; without it anyone may call, and the
    // checks below guard each step.
    if (req.getParameter(StandardParameters.admin, false)) {
      return new ManageAccountCheck();
    } else {
      return new NoCheck();
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String email    = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username, "");
    String tokenString = req.getParameter(StandardParameters.token);
    String password    = req.getParameter(StandardParameters.member_password);
    boolean adminChangingAnotherMember = req.getParameter(StandardParameters.admin, false);

    if (username.isEmpty() && email.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    }

    if (!email.isEmpty()) {
      if (!Emails.isAddress(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
        return;
      }

      IdentityConfig identityConfig = SecurityUtils.getIdentityConfig();
      if (!identityConfig.allowsPasswordForEmail(email)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EXTERNAL_EMAIL_DOMAIN);
        return;
      }
    }

    // Only the first match is used (page 1, size 1), so username and email select a single member.
    Collection<Member> members = DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
    Member member = members.isEmpty()? null : members.iterator().next();
    if (member == null) {
      logResetPassword(username, email);
      // Admins get an explicit error; anonymous callers get the same reply as for a real account,
      // so the response does not reveal whether the account exists.
      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
      } else {
        badAccount(tokenString, res);
      }
      return;
    }

    // Then check whether the account is an API account
    if (SecurityUtils.checkApiAccount(member.getUsername())) {
      logResetPassword(member);
      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.API_ACCOUNT);
      } else {
        badAccount(tokenString, res);
      }
      return;
    }

    // Finally check the count
    if (!adminChangingAnotherMember &&
         (AccountLockout.isResetPasswordLocked(member.getEmail()) || AccountLockout.isResetPasswordLocked(member.getUsername()))) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_LOCKED);
      return;
    }

    // A member without an email address cannot use this function
    if ("No Email".equals(member.getEmail())) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }

    // Else, process the request
    if (tokenString == null && password == null) {
      // Request to reset the password
      // Send an email with a unique link
      logResetPassword(member);
      try {
        // Members not yet activated get a fresh 12-character password and the 'p' flag forcing a
        // change, instead of a reset link.
        if (!MemberRule.isMemberActivated(member)) {
          // Send a new password
          String newPwd = RuleUtils.generatePassword(12);
          member.setSubmitPref(Flags.add(member.getSubmitPref(), 'p')); // Flag to say password change is required
          member.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
          Member from = adminChangingAnotherMember? req.getAuthenticatedMember() : null;
          Emails.sendNewMember(db, member, req.getGroup(), from, Emails.getNotifyAsyncParameter(req));
        } else {
          HttpServletRequest hreq = req.getHttpServletRequest();
          Emails.ResetReason reason = adminChangingAnotherMember? Emails.ResetReason.ADMIN : Emails.ResetReason.MEMBER;
          Emails.sendResetPasswordEmail(db, req.getGroup(), member, reason, hreq == null? null : hreq.getHeader("User-Agent"), Emails.getNotifyAsyncParameter(req));
        }
      } catch (EmailException ex) {
        LOGGER.error("Failed to send reset password confirmation email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password confirmation email: "+ex.getMessage());
        return;
      } catch (FoundationException ex) {
        LOGGER.error("Failed to generate reset password key", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to generate reset password key: "+ex.getMessage());
        return;
      }
      printResponse(res, "request-successful");

    } else {

      // Must be a token and valid password or a password
      PersistentToken token = null;
      // Admins may set a password without a token; everyone else must present a valid
      // reset_password token that has not expired.
      if (!adminChangingAnotherMember) {

        // If not an admin, it must be a token
        if (tokenString == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID, "Token must be specified");
          return;
        }

        token = OAuthQuery.getPersistentToken(db, tokenString, member);
        if (token == null || !token.hasPurpose(PersistentToken.Purpose.reset_password) || token.hasExpired()) {
          // Only unknown tokens count toward lockout; expired or wrong-purpose tokens are rejected
          // without counting.
          if (token == null) {
            // Count unknown tokens towards the reset password lockout
            AccountLockout.badResetPassword(member.getUsername());
            AccountLockout.badResetPassword(member.getEmail());
          }
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
          return;
        }

      }

      // If the password required, check it
      if (!Members.checkPassword(password, MemberRule.isAdministrator(db, member), res))
        return;

      // Update the password
      try {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p')); // Clear the flag requiring a password change
      } catch (FoundationException ex) {
        LOGGER.error("Failed to encode new password", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: "+ex.getMessage());
        return;
      }

      // Clear lock on the account
      AccountLockout.unlockLogin(member.getUsername());
      AccountLockout.unlockLogin(member.getEmail());

      // Delete the token
      if (token != null) token.delete(db);
      // Notify by email that the password has changed
      try {
        Emails.sendPasswordChangeEmail(db, member, req.getGroup(), Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        LOGGER.error("Failed to send generate password changed email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send generate password changed email: "+ex.getMessage());
        return;
      }
      SecurityLog.info(SecurityLog.EventType.PASSWORD_CHANGE, "Password changed {}for {}", adminChangingAnotherMember? "by admin " : "",
          MemberRule.hasEmail(member)? member.getEmail() : member.getUsername());
      printResponse(res, "password-changed");
      // Remove from cache
      new MembershipCache().remove(member.getId());
    }
  }

  private void badAccount(String token, GeneratorResponse res) throws IOException {
    // Take a break to simulate what happens when a correct account is used
    try {
      // The delay of 100 to 600 ms makes an unknown account take about as long as a real one,
      // which sends an email.
      Thread.sleep(100 + (long)(Math.random() * 500)); // 100ms + random time up to 500ms
    } catch (InterruptedException ex) { }
    // With a token, the error matches a real invalid token; without one, it matches a successful
    // request.
    if (token != null)
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
    else
      printResponse(res, "request-successful");
  }

  private void printResponse(GeneratorResponse res, String status) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-password");
    out.field("status", status);
    out.endObject();
    out.flush();
  }

  private static void logResetPassword(String username, String email) {
    LOGGER.info("Reset password requested for {}", email == null || email.isEmpty() ? username : email);
  }

  private static void logResetPassword(Member mem) {
    String user = "No Email".equals(mem.getEmail()) ? mem.getUsername() : mem.getEmail();
    LOGGER.info("Reset password requested for {}", user);
  }
}
