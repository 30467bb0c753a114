package com.obvavik.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * The database shared by the tests: a new database on the local MariaDB (user obvavik), with the
 * tables of <code>WEB-INF/sql/MySQL.sql</code>, which {@link Database} opens.
 *
 * <p>It holds an administrator ("admin" in group "admin"), a project ("acme") with a member
 * ("jsmith") and a group folder, and a document in it. The database is dropped when the tests end.
 */
public final class TestDatabase {

  /** The server; the database name is added. */
  private static final String SERVER = "jdbc:mysql://localhost:3306/";

  /** The login and password on the server. */
  private static final String LOGIN = "obvavik";

  /** The web application folder, where WEB-INF/sql is. */
  private static final String WEBAPP = System.getProperty("obvavik.webapp", "src/main/webapp");

  private static TestDatabase instance;

  /** The name of the database. */
  public final String name;

  /** Ids of the administrator, the member, the project and the document. */
  public final Long adminId;
  public final Long memberId;
  public final Long projectId;
  public final Long documentId;

  /** The document: http://localhost:8080/ps/acme/doc.psml, in the group folder /ps/acme/* */
  public static final String HOST = "localhost";
  public static final Integer PORT = 8080;
  public static final String FOLDER = "/ps/acme";
  public static final String DOCUMENT = FOLDER + "/doc.psml";

  private TestDatabase() throws Exception {
    this.name = "obvavik_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    try (Connection con = DriverManager.getConnection(SERVER, LOGIN, LOGIN); Statement s = con.createStatement()) {
      s.executeUpdate("CREATE DATABASE " + this.name + " CHARACTER SET utf8mb4");
    }
    Runtime.getRuntime().addShutdownHook(new Thread(this::drop));
    createTables();
    // As at start (Initialize.checkForJDOPackageFile): the MySQL mapping becomes package.jdo
    usePackageFile(Member.class, "/com/obvavik/db/model/package-mysql.jdo");
    usePackageFile(com.obvavik.db.oauth.Client.class, "/com/obvavik/db/oauth/package-mysql.jdo");
    apply();
    Database.closeAll();
    Database.reloadConfig();
    Database.enable();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName(HOST);
      host = host.insert(db);
      Group admins = group(db, "admin");
      Group project = group(db, "acme");
      Member admin = member(db, "admin", admins);
      Member member = member(db, "jsmith", project);
      GroupURI folder = new GroupURI();
      folder.setScheme("http");
      folder.setHost(host);
      folder.setPort(PORT);
      folder.setPath(FOLDER + "/*");
      folder.getGroupsCol().add(project);
      folder.insert(db);
      URI doc = document(db, DOCUMENT);
      doc.setDocID("doc1");
      tr.commit();
      this.adminId = admin.getId();
      this.memberId = member.getId();
      this.projectId = project.getId();
      this.documentId = doc.getId();
    }
  }

  /**
   * @return the shared test database, made on first use
   * @throws Exception if it cannot be made
   */
  public static synchronized TestDatabase get() throws Exception {
    if (instance == null) instance = new TestDatabase();
    return instance;
  }

  /**
   * Points the database settings at this database, again after settings were loaded from files.
   */
  public void apply() {
    Settings.set(SettingsFile.DATABASE, "DatabaseType", "MySQL");
    Settings.set(SettingsFile.DATABASE, "DBDriver", "com.mysql.cj.jdbc.Driver");
    Settings.set(SettingsFile.DATABASE, "DBURL", url());
    Settings.set(SettingsFile.DATABASE, "LoginName", LOGIN);
    Settings.remove(SettingsFile.DATABASE, "EncryptedPassword");
    Settings.set(SettingsFile.DATABASE, "LoginPassword", LOGIN);
  }

  /**
   * @return the JDBC URL of the database
   */
  public String url() {
    return SERVER + this.name + "?useSSL=false&allowPublicKeyRetrieval=true&nullDatabaseMeansCurrent=true";
  }

  /**
   * @return a JDBC connection to the database, to check what is stored
   * @throws SQLException if it cannot connect
   */
  public Connection connect() throws SQLException {
    return DriverManager.getConnection(url(), LOGIN, LOGIN);
  }

  /**
   * @param name   The name of the group, e.g. "acme-chat".
   * @param folder The path of its folder, e.g. "/ps/acme/*".
   * @return A new group, its title its name in capitals, with that folder (in the caller's transaction).
   * @throws DatabaseException If it cannot be stored.
   */
  public static Group group(Database db, String name, String folder) throws DatabaseException {
    Group group = group(db, name);
    GroupURI uri = new GroupURI();
    uri.setScheme("http");
    uri.setHost(DatabaseQuery.getHostByName(db, HOST));
    uri.setPort(PORT);
    uri.setPath(folder);
    uri.getGroupsCol().add(group);
    uri.insert(db);
    return group;
  }

  /**
   * Stores a PSML document on the fixture's host, created and modified now, with its default locator.
   *
   * @param db   The database, in a transaction.
   * @param path The path of the document.
   * @return The document, persistent: what is set on it is stored at commit.
   * @throws DatabaseException If it cannot be stored.
   */
  public static URI document(Database db, String path) throws DatabaseException {
    URI doc = new URI();
    doc.setScheme("http");
    doc.setHost(DatabaseQuery.getHostByName(db, HOST));
    doc.setPort(PORT);
    doc.setPath(path);
    doc.setType("application/vnd.obvavik.psml+xml");
    doc.setBehavior("psml-default-");
    doc.setDateCreated(new Date());
    doc.setLastModified(new Date());
    doc = doc.insert(db);
    Locator loc = Locator.create(db);
    loc.setFragment("default");
    doc.addLocators(loc);
    return doc;
  }

  /**
   * Stores a comment by jsmith in acme, accepted, some minutes after a fixed time.
   *
   * @param db     The database, in a transaction.
   * @param title  Its title; its text is the title followed by " text".
   * @param minute The minutes after the fixed time.
   * @return The comment, persistent, on no document yet.
   * @throws DatabaseException If it cannot be stored.
   */
  public XLink comment(Database db, String title, int minute) throws DatabaseException {
    XLink x = XLink.create(db);
    x.setContentRole("Comment");
    x.setContentTitle(title);
    x.setDate(new Date(1_700_000_000_000L + minute * 60_000L));
    x.setMember(DatabaseQuery.getMemberById(db, this.memberId));
    x.setAccepted(true);
    x.addGroups(DatabaseQuery.getGroupById(db, this.projectId));
    x = x.insert(db);
    Content c = Content.create(db);
    c.setType("text/plain");
    c.setData(title + " text");
    x.addContents(c);
    return x;
  }

  /**
   * Sets the template of acme (the folder its groups' template files are in).
   *
   * @param template The template's name, <code>null</code> for the default template.
   * @throws DatabaseException If it cannot be stored.
   */
  public void template(String template) throws DatabaseException {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      DatabaseQuery.getGroupById(db, this.projectId).setOwnerDirectory(template);
      tr.commit();
    }
  }

  private static Group group(Database db, String name) throws DatabaseException {
    Group group = Group.create(db);
    group.setName(name);
    group.setTitle(name.toUpperCase());
    return group.insert(db);
  }

  private static Member member(Database db, String username, Group group) throws DatabaseException {
    Member member = Member.create(db);
    member.setUsername(username);
    member.setEmail(username + "@example.org");
    member.setFirstName(username);
    member.setSurname("Test");
    member.setCreated(new Date());
    member = member.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setListed(Boolean.TRUE);
    mfg.setNotification("Daily");
    group.addMembersForGroup(mfg);
    mfg.insert(db);
    return member;
  }

  /** Runs the schema: statements separated by blank lines, as Setup does. */
  private void createTables() throws IOException, SQLException {
    String script = Files.readString(Path.of(WEBAPP, "WEB-INF", "sql", "MySQL.sql"), StandardCharsets.ISO_8859_1);
    try (Connection con = connect(); Statement s = con.createStatement()) {
      for (String sql : script.split("\\R\\s*\\R")) {
        sql = sql.strip();
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
        if (!sql.isEmpty()) s.execute(sql);
      }
    }
  }

  /** Copies the mapping as package.jdo to the test classes (not the classes, which the war holds). */
  private static void usePackageFile(Class<?> type, String resource) throws Exception {
    Path root = Path.of(TestDatabase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path folder = root.resolve(type.getPackageName().replace('.', '/'));
    Files.createDirectories(folder);
    try (InputStream in = TestDatabase.class.getResourceAsStream(resource)) {
      Files.copy(in, folder.resolve("package.jdo"), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private void drop() {
    Database.closeAll();
    try (Connection con = DriverManager.getConnection(SERVER, LOGIN, LOGIN); Statement s = con.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + this.name);
    } catch (SQLException ex) {
      System.err.println("Unable to drop test database " + this.name + ": " + ex.getMessage());
    }
  }
}
