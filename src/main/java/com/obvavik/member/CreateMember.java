/*
 * Handles a request that creates a member account from request parameters, filling in defaults for
 * the name, email and username. It validates the input through the Members helpers and rejects a
 * taken username or email, or a member count already at the configured limit. Every failed check
 * sets an error on the response and returns before anything is inserted. It then stores the member
 * with a salted password and a flag string, and can optionally create a personal project and group
 * and send a welcome email. Finally it writes the new member inside a "member-creation" object.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

/**
 * Allows creating a member.
 * <p>
 * This services returns a structure like the following containing the full information of
 * the member just created.
 *
 * <pre><code>
 * &lt;member-creation&gt;
 *  &lt;member&gt;
 *    ...
 *  &lt;/member&gt;
 * &lt;/member-creation&gt;
 * </code></pre>
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database= true)
@PublicAPI
public final class CreateMember implements Generator, SingleCheck {

  // Creating a member requires the same account-management permission that DeleteMember and
  // CreatePersonalGroup use.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    // Get the parameters
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    // The current time in milliseconds is only used to build a default surname.
    String timestamp = Long.toString(new Date().getTime());
    // The default surname is the last four digits of that timestamp: a value ending in ...05678
    // gives the surname "5678".
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(
        timestamp.length() - 4));
    // An empty default marks "no email given", which the steps below turn into a placeholder.
    String email = req.getParameter(StandardParameters.email, "");
    // No default is given, so null means no password was supplied and one is generated after the
    // checks.
    String password = req.getParameter(StandardParameters.member_password);
    String username = req.getParameter(StandardParameters.member_username, "");
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    // Check names
    if (!Members.checkNames(first_name, surname, res)) return;

    // Check email and/or username
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res)) return;

    // Use default values where applicable
    if (email.isEmpty()) {
      // The literal "No Email" is stored in place of a missing address. The duplicate lookup below
      // and DeleteMember's lockout clearing both test for this exact string.
      email = "No Email";
    } else if ("".equals(username)) {
      // When an email is given but no username, the email doubles as the username.
      username = email;
    }

    // Check the password
    if (password != null && !Members.checkPassword(password, false, res)) return;

    // A username equal to the password is refused. A null password never matches, so generated
    // passwords skip this test.
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    // See if the username or email address is already used
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    // The email lookup is skipped for the placeholder, so any number of members without an email
    // can coexist.
    if (mem == null && !"No Email".equals(email)) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }
    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    // The "members" setting defaults to "unlimited", which turns the limit off. Any other value is
    // parsed as an integer: with a limit of "50" and 50 existing members, creation is refused
    // because the test is >=.
    String max_mem = GlobalSettings.getString("members", "unlimited");
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // Flags stored in the submit preference
    String flags = "";

    // auto assign a password if doesn't exist
    if (password == null) {
      // A generated password is marked with "p" in the flags. Combined with "u" below, a generated
      // password without auto-activation gives "pu".
      password = RuleUtils.generatePassword();
      flags += "p"; // password was generated
    }

    // Create the member
    mem = Member.create(db);
    // A single timestamp is used, so an auto-activated member has identical created and activated
    // times.
    Date now = new Date();
    mem.setCreated(now);
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      // Only the encoded, salted form is stored. An encoding failure becomes a GeneratorException
      // and aborts the request before the insert.
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Mark as unactivated unless auto activation is requested
    if (!autoActivate) {
      // "u" marks the account as not yet activated. Auto-activation instead sets the activation
      // time and leaves the flag out.
      flags += "u";
    } else {
      mem.setActivated(now);
    }

    mem.setSubmitPref(flags);
    // The member returned by insert replaces the local instance, so the change record, group
    // creation, email and output all use the inserted row.
    mem = mem.insert(db);
    ChangesManager.getInstance().createMember(db, mem);

    if (createPersonalGroup) {
      Group members = GroupRule.getMemberProject(db);
      Group project = GroupRule.createMemberPersonalProject(db, mem, members);
      // The personal group is created with a null commenting value, unlike CreatePersonalGroup,
      // which passes a validated one.
      GroupRule.createMemberPersonalGroup(db, mem, project, null);
    }

    // Send email about new member
    boolean welcomeEmailFailed = false;
    // A failed email is logged and does not undo the creation. The failure is reported in the
    // output instead.
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        Emails.sendNewMember(db, mem, req.getGroup(), creator, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to write new member email", ex);
      }
    }

    // Print out the member details
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");
    // The "welcome-email-failed" field only appears when sending failed.
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }
}
