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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.group.Groups;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an administrator member, or adds an existing member to the administrators,
 * and notifies them by email.
 */
@Output(types={OutputType.JSON, OutputType.XML})
@Requires(database=true)
@PublicAPI
public final class CreateAdministrator implements Generator, SingleCheck {
	
	/**
	 * This logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CreateAdministrator.class);

	@Override
	public PermissionCheck getPermissionCheck(GeneratorRequest req) {
		return new AdminSystemCheck();
	}

	@Override
	public void process(GeneratorRequest req, GeneratorResponse res)
			throws GeneratorException, DatabaseException, IOException {

		// extract what data we can from the request
		String email = req.getParameter(StandardParameters.email, "");
		String username = req.getParameter(StandardParameters.member_username);
		String password = req.getParameter(StandardParameters.member_password);
		String first_name = req.getParameter(StandardParameters.firstname, "Member");
		String timestamp = Long.toString(new java.util.Date().getTime());

		String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
		boolean sendNotification = req.getParameter(StandardParameters.send_email, true);
		boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

		// get the database, the admin group, and the group this member is being emailed from
		Database db = req.getDatabase();
        Group group = DatabaseQuery.getGroupByName(db, "admin");
        Group email_group = Groups.getGroup(req);
        Member mem = null;

        // search for a member with matching email address, or failing that, username, as we're going to
        // make the new administrator a MemberForGroup of an existing member, if possible.
        if (email != null && !email.isEmpty()) {
          mem = DatabaseQuery.getMemberByEmail(db, email);
          if (mem != null && username != null && !username.equals(mem.getUsername())) {
              res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
              return;
          }
        } else if (username != null) {
            mem = DatabaseQuery.getMemberByUsername(db, username);
        }

        boolean memberCreated = false;

        // we were unable to find a matching member - so, create one.
        if (mem == null) {
        	// check username and email
        	if (!Members.checkEmailUsername(email, username, null, true, req.getDatabase(), res))
        		return;

            // Can we create any more members?
            String max_mem = GlobalSettings.getString("members", "unlimited");
            if (!"unlimited".equals(max_mem)) {
                long nbMembers = DatabaseQuery.getNumberMembers(db);
                if (nbMembers >= Integer.parseInt(max_mem)) {
                    res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
                    return;
                }
            }

            mem = Member.create(db);

            // add information from request parameters, making up a few values if they aren't there.
            mem.setCreated(new Date());
            mem.setFirstName(first_name);
            mem.setSurname(surname);
            mem.setEmail(Strings.isEmpty(email) ? "No Email" : email);
            mem.setUsername(Strings.isEmpty(username) ? email : username);
            String memflags = "";
            if (password != null) {
                if (!Members.checkPassword(password, true, res))
                    return;
            } else {
                password = RuleUtils.generatePassword(12);
                memflags +="p";
            }

            // the password must differ from the username
            if (mem.getUsername().equals(password)) {
                res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
                return;
            }

            try {
                mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
            } catch (FoundationException e) {
                throw new GeneratorException(e);
            }
            if (!autoActivate) memflags += "u"; else mem.setActivated(new Date());
            mem.setSubmitPref(memflags);
            mem = mem.insert(db);

            memberCreated = true;
        }

        // add the new member to the administrator group
        MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
        if (mfg != null) {
            // Add back (undelete) an existing member if required
            if (!MemberForGroupRule.isDeletedMember(mfg)) {
              res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP, "Member is already an administrator.");
              return;
            }
        } else {
          mfg = MemberForGroup.create(db);
        }

        // Synchronize database and properties
        mfg.setListed(Boolean.TRUE);
        mfg.setNotification("None");
        mfg.setMember(mem);
        mfg.setEditor(Boolean.TRUE);
        group.addMembersForGroup(mfg);
        mfg.insert(db);

        if(memberCreated) {
            SecurityLog.info(SecurityLog.EventType.OTHER, "Created new administrator member: "+mem.getUsername()+" ("+mem.getId()+")");
        } else {
            SecurityLog.info(SecurityLog.EventType.OTHER, "Added member to administrators: "+mem.getUsername()+" ("+mem.getId()+")");
        }

        // Check if email notification is requested and if the email exists
        if (sendNotification && !MemberRule.hasEmail(mem)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, "If send-email is true, member must have an email address.");
          return;
        }

        // send an email to notify the new member that they've been added as an administrator.
        try {
        	// the member's password is replaced with a generated one when they are notified and none was supplied
        	String newPwd = RuleUtils.generatePassword(12);

        	if (!MemberRule.isMemberActivated(mem)) {
        		mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));
        		if (sendNotification)
        			Emails.sendNewMember(db, mem, email_group, req.getAuthenticatedMember(), Emails.getNotifyAsyncParameter(req));
        	} else if (sendNotification) {
            String useragent = req.getHeader("User-Agent");
            Emails.sendResetPasswordEmail(db, email_group, mem, Emails.ResetReason.FORCED, useragent, Emails.getNotifyAsyncParameter(req));
        	}
        	if (sendNotification && req.getParameter(StandardParameters.member_password) == null)
        		mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
        } catch (EmailException e) {
        	res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password/activate email to the member: "+e.getMessage());
        	return;
        } catch (com.obvavik.base.FoundationException ex) {
        	LOGGER.error("Failed to encode new password", ex);
        	res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: "+ex.getMessage());
        	return;
        }

        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("administrator-creation");
        if (memberCreated) {
        	out.field("member-created", true);
        }
	    out.writeMember(mem, true);
	    out.endObject();
	    out.flush();

	    // clear the cached user details of the member
		new UserDetailsManager().remove(mem.getId());
	}

}
