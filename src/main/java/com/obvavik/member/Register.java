package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

/**
 * Creates a <code>Member</code> object using the posted firstname, surname,
 * email, user name and password. Checks beforehand if the max number of users
 * has not already been reached and if the specified username or
 * email is not already taken.
 *
 */
@Requires(database=true)
@Output(types={OutputType.JSON,OutputType.XML})
public final class Register implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Self-registration is allowed only when the "publicEnable" setting contains "self-register";
    // otherwise every request is refused.
    if (GlobalSettings.getString("publicEnable", "").contains("self-register"))
      return new NoCheck();
    else
      return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    String first_name = req.getParameter(StandardParameters.firstname, "");
    String surname = req.getParameter(StandardParameters.surname, "");
    String email = req.getParameter(StandardParameters.email, "");
    String password = req.getParameter(StandardParameters.member_password, "");
    String username = req.getParameter(StandardParameters.member_username, "");
    Database db = req.getDatabase();

    // check firstname and lastname set
    if (first_name.isEmpty() || surname.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }

    // check firstname and lastname are valid
    if (!Members.checkNames(first_name, surname, res))
      return;

    // check email is valid
    if (email.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EMAIL_REQUIRED);
      return;
    }
    // not checking email regexp

    // Check username and email
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res))
      return;

    // All good, change username if empty
    if (username.isEmpty())
      username = email;

    // Check password
    if (password.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_REQUIRED);
      return;
    }
    if (!Members.checkPassword(password, false, res))
      return;
    // This check runs after the empty username has been replaced by the email, so a password equal
    // to the email is also rejected.
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    // check user does not exist
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    // The email lookup is skipped for the "No Email" placeholder, because many members could share
    // it.
    if (mem == null && !"No Email".equals(email))
      mem = DatabaseQuery.getMemberByEmail(db, email);
    if (mem != null) {
      // check if username already taken
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    // check server limit has not been reached
    String max_mem = GlobalSettings.getString("members", "unlimited");
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // reaching this stage, insert the member details into the database

    mem = Member.create(db);
    mem.setCreated(new Date());
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    // The "u" submit preference is set on every new member before insert.
    mem.setSubmitPref("u"); // change the submit pref
    mem = mem.insert(db);

    // A failed welcome email does not undo the registration; the member stays created and the
    // response reports the failure.
    boolean welcomeEmailFailed = false;
    try {
      Emails.sendNewMember(db, mem, req.getGroup(), null, Emails.getNotifyAsyncParameter(req));
    } catch (EmailException ex) {
      welcomeEmailFailed = true;
      req.getLogger(this).error("Failed to write new member email", ex);
    }

    SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Registered new member {} ({})", mem.getUsername(), mem.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");
    if (welcomeEmailFailed)
      out.field("welcome-email-failed", true);
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }
}
