package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.utils.CSVParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for Members.
 *
 */
public final class Members {

  private static final Logger LOGGER = LoggerFactory.getLogger(Members.class);

  /** Number of supported field for group details */
  protected static final int NUMBER_OF_DETAIL_FIELDS = 15;
  
  /**
   * Length of encoded passwords, which start with the letter 's'.
   */
  private static final int PASSWORD_LENGTH_CHAR = 58;

  /**
   * Regex for username (letters, digits, period, underscore, and dash; cannot consist of digits only).
   */
  public static final Pattern USERNAME = Pattern.compile("^\\d*[a-zA-Z._-][a-zA-Z.\\d_-]*$");

  /** Cannot be constructed. */
  private Members() {
  }

  /**
   * Returns false after writing the error into res, so callers can stop at the first invalid name;
   * a null name counts as not supplied and passes.
   */
  public static boolean checkNames(String firstname, String surname, GeneratorResponse res) {
    // Names of exactly 50 characters are accepted; 51 or more are rejected.
    final int maxLength = 50;
    if (firstname != null && firstname.length() > maxLength) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NAME_TOO_LONG, "First name '" + firstname + "' is too long (more than 50 characters).");
      return false;
    }
    if (surname != null && surname.length() > maxLength) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NAME_TOO_LONG, "Surname '" + surname + "' is too long (more than 50 characters).");
      return false;
    }
    return true;
  }

  /**
   * A null email or username means the value is not being supplied, while an empty string means it
   * is being cleared. member is the account being edited, or null when a new one is created. The
   * admin flag lifts the organization's email domain restriction.
   */
  public static boolean checkEmailUsername(String email, String username, Member member, boolean admin, Database db, GeneratorResponse res) throws QueryFailedException {
    final int maxLength = 100; // Maximum length for username and email

    // one of email or username must be provided
    if ("".equals(email) && "".equals(username)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return false;
    }

    // Check that provided username is not already on DB
    if (username != null) {
      // An empty username is only rejected when the email is null too and there is nothing else to
      // log in with.
      if (username.length() > 0) {
        if (username.length() > maxLength) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_TOO_LONG);
          return false;
        }
        // The pattern needs at least one letter, period, underscore or dash, so "123" is rejected
        // while "1a" and "a.b-c" pass.
        if (!USERNAME.matcher(username).matches()) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_USERNAME);
          return false;
        }
        Member m = DatabaseQuery.getMemberByUsername(db, username);
        if (m != null) {
          // If m is the same member as member, they MAY be the same username. Fine!
          if (member == null || !m.getId().equals(member.getId())) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
            return false;
          }
        }
      } else if (email == null) {
        // Clearing the username while leaving the email untouched fails when the member has no
        // real email to fall back on.
        if (member == null || "No Email".equals(member.getEmail())) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
          return false;
        }
      }
    }

    // Check that provided email is not already on DB
    if (email != null) {
      if (email.length() > 0) {
        if (email.length() > maxLength) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EMAIL_TOO_LONG);
          return false;
        }
        if (!Emails.isAddress(email)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
          return false;
        }
        Member m = DatabaseQuery.getMemberByEmail(db, email);
        if (m != null) {
          // If m is the same member as member, they SHOULD be the same email. Fine!
          if (member == null || !m.getId().equals(member.getId())) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
            return false;
          }
        }

        // If we don't have the right to create members with emails on
        // another domain, and the member is being created, check that this
        // does not happen
        if (!admin) {
          SecurityConfig sec_config = OrganizationManager.instance().getSecurityConfig();
          List<String> domains = sec_config.getEmailDomains();
          // An empty domain list allows every domain, as emailMatches shows.
          if (!Members.emailMatches(email, domains)) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL, "This email domain is not allowed by the organization config.");
            return false;
          }
        }
      } else if (username == null) {
        // if we vetted an empty email, we need a non empty username, otherwise fail
        if (member == null || member.getUsername().indexOf('@') >= 0) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Check that the domain of the provided email matches any of the provided domains
   *
   * @param email   The email
   * @param domains A list of domains
   * @return <code>true</code> if the email matches any of the domains, <code>false</code> otherwise
   */
  public static boolean emailMatches(String email, List<String> domains) {
    // No configured domains means no restriction.
    if (domains.isEmpty())
      return true;

    // Extract domain from email
    String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
    // Simple match?
    if (domains.contains(domain)) return true;

    // Match A.B.c can be matched against *.B.c and *.c
    while (domain.contains(".")) {
      domain = domain.substring(domain.indexOf(".") + 1);
      if (domains.contains("*." + domain))
        return true;
    }
    return false;
  }

  /**
   * A null password means none was supplied and passes. Admins need a "STRONG" password, others
   * "MEDIUM".
   */
  public static boolean checkPassword(String password, boolean admin, GeneratorResponse res) {
    final int maxLength = 100; // Maximum length for password
    if (password != null) {
      // check password
      if (password.length() > maxLength) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_TOO_LONG);
        return false;
      }
      String strength = admin ? "STRONG" : "MEDIUM";
      if (!SecurityUtils.isPasswordAtLeast(password, strength)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_TOO_WEAK);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the appropriate member to use for this request.
   *
   * If the request parameter "member" is not empty (the admin is
   * editing another member's account). Otherwise the session member.
   *
   * @param req  The generator request
   */
  public static Member getMember(GeneratorRequest req) throws QueryFailedException {
    // A non-empty "member" parameter takes precedence over the session member.
    String member = req.getParameter(StandardParameters.member);
    if (!Strings.isEmpty(member)) {
      return MemberRule.getMember(req.getDatabase(), member);
    }
    return req.getMember();
  }

  /**
   * Import the supplied members from a CVS file
   *
   * @param db                   Database connection
   * @param tr                   Transaction to use
   * @param data                 CSV data
   * @param createPersonalGroup  Indicates whether a personal group is to be created for imported members
   * @param group                Group to import members for
   * @param psrole               Role of imported members for that group
   * @param notify               Notification option for imported members
   * @param listed               Indicates whether imported members are listed
   * @param created              List of created members (status: NEW)
   * @param existing             List of existing members (status: EXISTING)
   * @param failed               List of members that were not created (status: ERROR)
   *
   * @return The total number of members read from CSV file
   *
   * @throws DatabaseException If there is any error interacting with the DB
   * @throws IOException               If the CSV data cannot be parsed
   * @throws FoundationException       If the file cannot be loaded
   */
  public static int importMembers(Database db, Transaction tr, String data, boolean createPersonalGroup, Group group, Role psrole, Notification notify, boolean listed,
      List<MemberDetails> created, List<MemberDetails> existing, List<MemberDetails> failed) throws DatabaseException, IOException, FoundationException {

    // Get personal project folder to create the groups into if necessary
    Group memberProject = GroupRule.getMemberProject(db);
    // Retrieve variables from config
    SecurityConfig sec_config = OrganizationManager.instance().getSecurityConfig();
    List<String> domains = sec_config.getEmailDomains();

    // Counts every line read, including lines that fail to parse, and this count drives the commit
    // every 100 lines.
    int totalread = 0;

    // Add members from file
    List<MemberDetails> created_temp = new ArrayList<>();
    // Results stay in the temp lists until their batch is committed, so rows lost to a rollback
    // are never reported as created or existing.
    List<MemberDetails> existing_temp = new ArrayList<>();
    List<MemberDetails> failed_temp = new ArrayList<>();
    // Holds unmodified copies of this batch's rows, because importMember changes the row it is
    // given (username, id). A retry then starts from the values that were read.
    List<MemberDetails> import_temp = new ArrayList<>();

    String line;
    // Read CVS file provided by the user
    BufferedReader in = new BufferedReader(new StringReader(data));
    // While there are lines to read
    while ((line = in.readLine()) != null) {
      totalread++;

      // Create filled in MemberDetails structure
      MemberDetails imported = new MemberDetails(line);
      // Rows that could not be parsed go straight to failed and are not kept for retry.
      if (imported.errorMessage != null) {
        // Something went wrong already
        failed.add(imported);
        continue;
      }
      import_temp.add(new MemberDetails(imported));
      try {
        importMember(db, imported, createPersonalGroup, group, psrole, notify, listed, memberProject, domains, created_temp, existing_temp, failed_temp);

        // Commit every 100
        if (totalread % 100 == 0) {
          // The commit must come before the temp lists are moved into the caller's lists, so only
          // committed rows are reported.
          tr.commitAndStart();
          created.addAll(created_temp);
          failed.addAll(failed_temp);
          existing.addAll(existing_temp);
          created_temp.clear();
          failed_temp.clear();
          existing_temp.clear();
          import_temp.clear();
        }
      } catch (Exception ex) {
        // Poisoned transaction: retry all imported members of this batch
        LOGGER.warn("Retrying import of " + import_temp.size() + " members: " + ex.getMessage());
        // After a failure the whole open batch is replayed one row at a time with a fresh
        // transaction; rows committed in earlier batches are not touched.
        retry(db, tr, import_temp, createPersonalGroup, group, psrole, notify, listed, memberProject, domains, created_temp, existing_temp, failed_temp, created, existing, failed);

        created.addAll(created_temp);
        failed.addAll(failed_temp);
        existing.addAll(existing_temp);

        created_temp.clear();
        failed_temp.clear();
        existing_temp.clear();
        import_temp.clear();
      }
    }

    // Save skipped members
    created.addAll(created_temp);
    failed.addAll(failed_temp);
    existing.addAll(existing_temp);

    return totalread;
  }

  /**
   * Retry importing individual members from import_temp because the transaction got poisoned
   */
  private static void retry(Database db, Transaction tr, List<MemberDetails> import_temp, boolean createPersonalGroup, @Nullable Group group,
      Role psrole, Notification notify, boolean listed, Group memberProject, List<String> domains,
      List<MemberDetails> created_temp, List<MemberDetails> existing_temp, List<MemberDetails> failed_temp, List<MemberDetails> created, List<MemberDetails> existing,
      List<MemberDetails> failed) throws FoundationException, DatabaseException {
    // Start new transaction
    tr.abort();
    // The new transaction is assigned to the local parameter only; the tr object held by
    // importMembers is the one that was aborted.
    tr = new Transaction(db);
    tr.begin();

    // Results from the failed batch attempt are dropped, because the replay below rebuilds them.
    created_temp.clear();
    failed_temp.clear();
    existing_temp.clear();

    // Retry to import all members individually
    for (MemberDetails details : import_temp) {
      // importMember adds at most one entry to one of the three lists, so these sizes tell which
      // entry a failed call added.
      int create = created_temp.size();
      int exist = existing_temp.size();
      int fail = failed_temp.size();
      try {
        if (importMember(db, details, createPersonalGroup, group, psrole, notify, listed, memberProject, domains, created_temp, existing_temp, failed_temp)) {
          // Each row that changed something is committed on its own, so a later failure cannot
          // roll it back.
          tr.commitAndStart();
        }
      } catch (Exception ex) {
        LOGGER.warn("Retrying import of member " + details.username + ", " + details.email + ": " + ex.getMessage());
        tr.abort();
        tr = new Transaction(db);
        tr.begin();
        // Remove infected members from created_temp, etc
        if (created_temp.size() > create) {
          created_temp.remove(created_temp.size() - 1);
        }
        if (existing_temp.size() > exist) {
          existing_temp.remove(existing_temp.size() - 1);
        }
        if (failed_temp.size() > fail) {
          failed_temp.remove(failed_temp.size() - 1);
        }

        // The second attempt is not wrapped in a try block, so a repeat failure leaves this
        // method.
        if (importMember(db, details, createPersonalGroup, group, psrole, notify, listed, memberProject, domains, created_temp, existing_temp, failed_temp)) {
          tr.commitAndStart();
        }
      }
    }
  }

  /**
   * Validates and imports one row. The row ends in exactly one of created_temp, existing_temp or
   * failed_temp, or in none of them if a database call throws. Returns true when the database was
   * changed.
   */
  private static boolean importMember(Database db, MemberDetails imported, boolean createPersonalGroup, 
      @Nullable Group group, Role psrole, Notification notify, boolean listed, Group memberProject, List<String> domains, 
      List<MemberDetails> created_temp, List<MemberDetails> existing_temp, List<MemberDetails> failed_temp) throws FoundationException, DatabaseException {
    boolean modifiedSomething = false;
    // Can the member can be retrieved from DB
    Member member = imported.username == null ? null : DatabaseQuery.getMemberByUsername(db, imported.username);
    // Falls back to a lookup by email when no member has the username. "No Email" is a placeholder
    // and is never looked up.
    if (member == null && !imported.email.isEmpty() && !"No Email".equals(imported.email)) {
      member = DatabaseQuery.getMemberByEmail(db, imported.email);
    }
    // The parser turns "null" into "No Email", so an empty email here means the column was blank.
    if (imported.email.isEmpty()) {
      imported.errorMessage = "Email cannot be empty, use \"No Email\" or \"null\" instead";
      failed_temp.add(imported);
    } else if ("No Email".equals(imported.email) && (imported.username == null || imported.username.isEmpty())) {
      imported.errorMessage = "Email Address or Username required";
      failed_temp.add(imported);
    } else if (!"No Email".equals(imported.email) && !Emails.isAddress(imported.email)) {
      imported.errorMessage = "Email Address invalid";
      failed_temp.add(imported);
    } else if (member == null && !"No Email".equals(imported.email)
        && !Members.emailMatches(imported.email, domains)) {
      imported.errorMessage = "Email domain not allowed by organization config";
      failed_temp.add(imported);
    } else if (imported.username != null && (imported.username.indexOf('@' )!= -1 || imported.username.indexOf(',') != -1)) {
      imported.errorMessage = "Username cannot contain character '@' or ','";
      failed_temp.add(imported);
    } else if (imported.firstname == null || imported.firstname.isEmpty()) {
      imported.errorMessage = "The firstname is required";
      failed_temp.add(imported);
    } else if (imported.surname == null || imported.surname.isEmpty()) {
      imported.errorMessage = "The surname is required";
      failed_temp.add(imported);
    } else if (!MemberRule.isNameValid(imported.firstname)) {
      imported.errorMessage = "The firstname is too long";
      failed_temp.add(imported);
    } else if (!MemberRule.isNameValid(imported.surname)) {
      imported.errorMessage = "The surname is too long";
      failed_temp.add(imported);
    } else if (member == null && "".equals(imported.password)) {
      imported.errorMessage = "Password must be supplied for new members";
      failed_temp.add(imported);
    } else if (member == null && !imported.isEncodedPassword() && !SecurityUtils.isPasswordAtLeast(imported.password, "MEDIUM")) {
      imported.errorMessage = "Password is too weak";
      failed_temp.add(imported);
    } else {
      // Test if the member exists in the DB
      
      /*
       * If member does not exist(the email or username are not already in use),
       * a new account is created.
       */
      boolean alreadyInGroup = false;
      if (member == null) {
        // The member does not exist: create a new one
        member = imported.toMember(Member.create(db));
        member = member.insert(db);
        imported.update(member);
        created_temp.add(imported);
        modifiedSomething = true;
      } else {
        // Send back as an error but with different label: "Existing"
        imported.errorMessage = "Member already exists";
        if (group != null) {
          // Check if the member is already part of the group
          alreadyInGroup = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()) != null;
          if (alreadyInGroup) 
            imported.errorMessage += " and belongs to group " + group.getName();
          else
            imported.errorMessage += " and has been added to group " + group.getName();
        }
        imported.update(member);
        existing_temp.add(imported);
      }
      
      // Create the member personal group if it does not exist yet
      if (createPersonalGroup) {
        // Both calls run for existing members too. g is taken to be non-null only when a personal
        // group was actually created.
        Group personalProject = GroupRule.createMemberPersonalProject(db, member, memberProject);
        Group g = GroupRule.createMemberPersonalGroup(db, member, personalProject, null);
        if (g != null) {
          modifiedSomething = true;
          imported.personalGroupCreated = true;
        }
      }

      // guard in case the member is already part of the group
      if (group != null && !alreadyInGroup) {

        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setListed(listed);
        mfg.setNotification(notify.type());
        mfg.setMember(member);
        if (psrole != null) {
          String editorFlags = psrole.getFlags();
          if (editorFlags != null) {
            mfg.setEditorFlags(editorFlags);
          }
          mfg.setEditor(psrole.isEditor());
        } else {
          mfg.setEditor(Boolean.FALSE);
        }

        group.addMembersForGroup(mfg);
        // Only populate the details if the imported line has detail fields
        if (imported.hasFields()) {
          MemberGroupDetails mgd = MemberGroupDetails.create(db);
          imported.populateFields(mgd);
          mgd = mgd.insert(db);
          mfg.setMemberGroupDetails(mgd);
        }
        mfg.insert(db);
        modifiedSomething = true;
        imported.addedToGroup = true;
        // Drops the cached details for this member so the new membership is visible on their next
        // request.
        new UserDetailsManager().remove(member.getId());
      }
    }
    return modifiedSomething;
  }

  // ==================================================================

  /**
   * Stores the member details fetched from the csv file.
   *
   */
  public static final class MemberDetails {
    private String firstname;
    private String surname;
    private String email;
    private String username;
    private String password;
    private String[] fields;
    private String errorMessage = null;
    private Long memberid = null;
    private boolean personalGroupCreated = false;
    private boolean addedToGroup = false;

    /**
     * Full constructor.
     *
     * @param orig Original MemberDetails from which this MemberDetails is cloned.
     */
    public MemberDetails(MemberDetails orig) {
      this.firstname = orig.firstname;
      this.surname = orig.surname;
      this.email = orig.email;
      this.username = orig.username;
      this.password = orig.password;
      // The array is shared with the original, not copied; rows never change it.
      this.fields = orig.fields;
      this.errorMessage = orig.errorMessage;
      this.memberid = orig.memberid;
      this.personalGroupCreated = orig.personalGroupCreated;
      this.addedToGroup = orig.addedToGroup;
    }

    /**
     * Fills in the member details from a CSV file. Expected format:
     *
     * <pre>
     * firstname,surname,email,username,password
     * </pre>
     *
     * Username and password can be blank.
     *
     * @param line A line in the CSV file
     */
    public MemberDetails(String line) {
      String[] tokens = CSVParser.parse(line);

      // Rows with fewer than three columns are marked invalid. The username and password below are
      // still set, so later code never sees them as null.
      if (tokens.length < 3) {
        // re-initialise everything to empty and set error message
        this.firstname = "";
        this.surname = "";
        this.email = "";
        this.errorMessage = "Invalid data: " + line;
      } else {
        this.firstname = tokens[0].trim();
        this.surname = tokens[1].trim();
        this.email = tokens[2].trim();
        // Accept "No Email" and "null" as email addresses
        if ("null".equalsIgnoreCase(this.email)) {
          // "null" in any case becomes the "No Email" placeholder, and "No Email" itself passes
          // through unchanged.
          this.email = "No Email";
        }
      }

      this.username = tokens.length > 3 ? tokens[3].trim() : "";
      // ensure the username isn't just a duplicate of the email
      if (this.username.equals(this.email)) {
        // An empty username makes toMember use the email as the username.
        this.username = "";
      }

      // A missing password column gives "", which importMember rejects for new members.
      this.password = tokens.length > 4 ? tokens[4].trim() : "";

      // Save all the fields just in case we have fields that can be saved
      this.fields = tokens;
    }

    /**
     * Update this MemberDetails with the details of the given member.
     *
     * @param member The member to copy the details from.
     */
    public void update(Member member) {
      memberid = member.getId();
      username = member.getUsername();
      firstname = member.getFirstName();
      surname = member.getSurname();
      email = member.getEmail();
    }

    /**
     * Fill in and return a Member with the details of this MemberDetails.
     *
     * @param mem      The member to fill in
     *
     * @throws FoundationException If the password cannot be encoded
     */
    public Member toMember(Member mem) throws FoundationException {
      java.util.Date now = new Date();

      mem.setCreated(now);
      mem.setActivated(now);
      mem.setFirstName(this.firstname);
      mem.setSurname(this.surname);
      mem.setEmail(this.email);
      // If no username on file, make it the same as email
      if (this.username.isEmpty()) {
        // This also changes the row itself, so it reports the username that was stored.
        this.username = this.email;
      }

      mem.setUsername(this.username);
      if (isEncodedPassword()) {
        mem.setPassword(this.password);
      } else {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(this.password));
      }

      return mem;
    }

    /**
     * Does the stored password look like an encoded password?
     * If so, we can store it directly (because we can't decode it to use it)
     *
     * @return <code>true</code> if the password is 58 characters and starts with 's'
     */
    public boolean isEncodedPassword() {
      // Any 58-character value starting with 's' is treated as already encoded and stored as is.
      return this.password.length() == PASSWORD_LENGTH_CHAR
          && this.password.charAt(0) == 's';
    }
    
    /**
     * @return <code>true</code> if this member has at least one group detail field to be populated
     */
    public boolean hasFields() {
      // 5 is because we don't save firstname, surname, etc, as fields
      return this.fields.length > 5;
    }

    /**
     * Populate the passed MemberGroupDetails with the details of all saved fields.
     *
     * @param mgd     The MemberGroupDetails to populate.
     */
    public void populateFields(MemberGroupDetails mgd) {
      // Start from the first group member detail field
      final int base = 5;
      // Maximum number of detail fields
      int maxNbOfFields = Members.NUMBER_OF_DETAIL_FIELDS;
      // Number of fields provided by the import
      // We should have the following structure:
      // firstname, surname, email, username, password, field1, field2, field3, ...
      int count = Math.min(fields.length, base + maxNbOfFields);

      // Column 5 becomes detail field 1. With 25 columns only columns 5 to 19 are saved, as fields
      // 1 to 15; anything after that is dropped.
      for (int i = base; i < count; i++) {
        String field = this.fields[i];
        mgd.setField(i - base + 1, field.trim());
      }
    }

    /**
     * The error message is written only when status is "error", so rows with the "Member already
     * exists" message do not report it as an error.
     */
    public void toUniversal(UniversalPrinter out, String status) {
      out.startObject("import");
      out.field("firstname", this.firstname);
      out.field("surname", this.surname);
      if (this.email != null) out.field("email", this.email);
      if (this.username != null) out.field("username", this.username);
      out.field("status", status);
      if (memberid != null) {
        out.field("id", memberid.longValue());
      }
      if (personalGroupCreated) {
        out.field("personal-group-created", true);
      }
      if (addedToGroup) {
        out.field("added-to-group", true);
      }
      if (errorMessage != null && "error".equals(status)) {
        out.field("error", errorMessage);
      }
      out.endObject();
    }

    public void toXML(XMLWriter xml, String elementname) throws IOException {

      xml.openElement(elementname);

      xml.element("firstname", this.firstname);
      xml.element("surname", this.surname);
      if (this.email != null) xml.element("email", this.email);
      if (this.username != null) xml.element("username", this.username);
      // Writes the password as it was read from the file.
      if (this.password.length() > 0) xml.element("password", this.password);
      if (this.errorMessage != null) xml.element("errormessage", this.errorMessage);
      if (memberid != null) {
        xml.element("id", String.valueOf(memberid));
      }
      if (personalGroupCreated) {
        xml.element("personal-group-created", "true");
      }
      if (addedToGroup) {
        xml.element("added-to-group", "true");
      }

      xml.closeElement();
    }
  }
}
