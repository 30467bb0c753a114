/*
 * Checks group-name rules, lookups, memberships through subgroups, commenting settings, personal
 * groups, and group creation and editing through GroupMediator, all against the shared test
 * database. setUp loads the MIME settings from a new temporary directory, and tearDown loads the
 * saved context path again. Tests that write open a transaction and abort it at the end. The
 * nested classes share the static fixture and these settings.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

/**
 * The rules of groups and memberships, on the shared test database; each test rolls back.
 */
public class GroupRulesTest {

  private static TestDatabase fixture;
  private static String contextPath;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
    // Group folders are made under a web application of their own
    contextPath = Settings.getContextPath();
    Settings.load(SettingsFile.MIME, Files.createTempDirectory("obvavik-rules").toString());
  }

  @AfterAll
  static void tearDown() {
    // If there was no context path, nothing is reloaded.
    if (contextPath != null) Settings.load(SettingsFile.MIME, contextPath);
  }

  @Nested
  class Names {

    @Test
    void validNamesAndProjects() {
      // Lower-case letters, digits, underscores and single hyphens pass. Upper case, a double
      // hyphen, a trailing hyphen and a slash fail.
      assertTrue(GroupRule.isValidGroupName("acme-docs_2"));
      assertFalse(GroupRule.isValidGroupName("Acme"));
      assertFalse(GroupRule.isValidGroupName("acme--docs"));
      assertFalse(GroupRule.isValidGroupName("acme-"));
      assertFalse(GroupRule.isValidGroupName("acme/docs"));
      // The project is the text before the first hyphen, so acme-docs-old gives acme. A name
      // without a hyphen has no parent project.
      assertEquals("acme", GroupRule.getParentProjectName("acme-docs-old"));
      assertNull(GroupRule.getParentProjectName("acme"));
    }

    @Test
    void projectsAndGroupsByNameOrId() throws Exception {
      try (Database db = Database.open()) {
        Group acme = GroupRule.getGroup(db, "acme");
        assertTrue(GroupRule.isProject(acme));
        // getGroup accepts a name or a numeric id given as text; an unknown name gives null.
        assertEquals(acme.getId(), GroupRule.getGroup(db, acme.getId().toString()).getId());
        assertNull(GroupRule.getGroup(db, "nosuchgroup"));
        // Unknown names are skipped rather than refused.
        assertEquals(List.of("acme"), GroupRule.getGroupsByNames(db, List.of("nosuchgroup", "acme")).stream().map(Group::getName).toList());
      }
    }
  }

  @Nested
  class Memberships {

    @Test
    void throughSubgroups() throws Exception {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
        // The arguments are name, title and parent project name.
        Group writers = GroupRule.newGroup(db, "acme-writers", "Writers", "acme");
        Member writer = Member.create(db);
        writer.setUsername("writer");
        writer = writer.insert(db);
        MemberForGroup own = GroupRule.addMember(db, writers, writer, Role.CONTRIBUTOR);
        own.setNotification(Notification.DAILY.type());
        // Makes writers a member group of the project, with weekly notification on the link
        // itself.
        GroupForGroup link = GroupForGroup.create(db);
        link.setGroup(acme);
        link.setMemberGroup(writers);
        link.setNotification("weekly");
        link.insert(db);

        // The third argument lets memberships through subgroups count. Without it, the writer has
        // no membership in the project.
        Membership direct = MemberForGroupRule.getMembership(writers, writer, false, false, db);
        assertEquals(own.getId(), direct.getMemberForGroupID());
        assertEquals(Notification.DAILY, direct.getNotification());
        assertNull(MemberForGroupRule.getMembership(acme, writer, false, false, db));
        // Found through writers, the membership has no MemberForGroup id, lists the subgroup link,
        // and takes the link's weekly notification rather than the member's daily one.
        Membership through = MemberForGroupRule.getMembership(acme, writer, true, false, db);
        assertNull(through.getMemberForGroupID());
        assertEquals(List.of(writers.getId()), through.getSubgroups().stream().map(l -> l.getMemberGroup().getId()).toList());
        assertEquals(Notification.WEEKLY, through.getNotification());

        // Once the member leaves the subgroup, neither counts, though the cache held the way
        own.setEditorFlags("d");
        assertNull(MemberForGroupRule.getMembership(acme, writer, true, false, db));
        assertNull(MemberForGroupRule.getMembership(writers, writer, true, false, db));
        // With the fourth argument true, the membership is returned despite the d flag.
        assertNotNull(MemberForGroupRule.getMembership(writers, writer, true, true, db));
        tr.abort();
      }
    }

    @Test
    void commentingGroups() throws Exception {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Group acme = DatabaseQuery.getGroupById(db, fixture.projectId);
        Group open = GroupRule.newGroup(db, "acme-open", "Open", "acme");
        open.setFlags(GroupRule.withCommenting(null, "public"));
        Group closed = GroupRule.newGroup(db, "acme-closed", "Closed", "acme");
        closed.setFlags(GroupRule.withCommenting(null, "contributor"));
        // Maps group names to the member's editor flags; here both are empty.
        Map<String, String> reviewer = Map.of("acme", "", "acme-closed", "");
        // With empty flags, the group with contributor commenting is dropped while the other two
        // keep their order. Flags cm on that group keep it, as the next check shows.
        assertEquals(List.of(acme, open), MemberRule.removeNonCommentGroups(List.of(acme, open, closed), reviewer));
        assertEquals(List.of(acme, open, closed), MemberRule.removeNonCommentGroups(List.of(acme, open, closed), Map.of("acme-closed", "cm", "acme", "")));
        // An unknown commenting value throws.
        assertThrows(FoundationException.class, () -> GroupRule.withCommenting(null, "anybody"));
        tr.abort();
      }
    }
  }

  @Nested
  class Creation {

    @Test
    void personalGroup() throws Exception {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Member jsmith = DatabaseQuery.getMemberById(db, fixture.memberId);
        Group project = GroupRule.createMemberPersonalProject(db, jsmith, GroupRule.getMemberProject(db));
        // A second call returns the same project instead of making another.
        assertEquals(project.getId(), GroupRule.createMemberPersonalProject(db, jsmith, GroupRule.getMemberProject(db)).getId());
        // The name is built from the member's id, as member-<id>-personal.
        Group personal = GroupRule.createMemberPersonalGroup(db, jsmith, project, "contributor");
        assertEquals("member-" + jsmith.getId() + "-personal", personal.getName());
        // The second call, with null commenting, returns null rather than another group.
        assertNull(GroupRule.createMemberPersonalGroup(db, jsmith, project, null));
        assertEquals(personal.getId(), GroupRule.getMemberPersonalGroup(db, jsmith).getId());
        assertEquals("member", GroupRule.getTemplate(personal));
        assertEquals(GroupRule.CONTRIBUTOR, GroupRule.getCommenting(personal));
        String folder = "/ps/member/" + jsmith.getId() + "/personal";
        assertEquals(folder + "/*", GroupURIRule.getDefaultGroupURI(personal).getPath());
        // The folder is really created on disk, under the temporary directory that setUp loaded.
        assertTrue(Files.isDirectory(Path.of(URIRule.getRealPath(folder))));
        // The member of the personal group gets editor flag m.
        assertTrue(MemberForGroupRule.getMembership(personal, jsmith, false, false, db).getMemberForGroup().getEditorFlags().contains("m"));

        // Deleting the personal group leaves the personal project in place.
        GroupRule.deleteGroup(db, personal);
        assertNull(GroupRule.getMemberPersonalGroup(db, jsmith));
        assertNotNull(GroupRule.getMemberPersonalProject(db, jsmith));
        tr.abort();
      }
    }

    @Test
    void groupsThroughTheMediator() throws Exception {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Member jsmith = DatabaseQuery.getMemberById(db, fixture.memberId);
        // The same arguments, with none of the settings below and create(false, false), are
        // refused.
        GroupMediator refused = new GroupMediator(db, "acme", "team", "The team", null, jsmith);
        assertThrows(FoundationException.class, () -> refused.create(false, false));
        GroupMediator mediator = new GroupMediator(db, "acme", "team", "The team", null, jsmith);
        mediator.setCommenting("public");
        mediator.setVisibility("public");
        mediator.setDefaultnotify("daily");
        Group team = mediator.create(false, true);
        // The name is prefixed with the project, and the template is taken from it.
        assertEquals("acme-team", team.getName());
        assertEquals("acme", GroupRule.getTemplate(team));
        assertTrue(GroupRule.isPublicGroup(team.getControlGroupName()));
        // The stored default notification is capitalised.
        assertEquals("Daily", team.getDefaultNotification());
        assertEquals(GroupRule.PUBLIC, GroupRule.getCommenting(team));
        assertNotNull(GroupURIRule.getDefaultGroupURI(team));
        // A second team in the same project, with a null member and create(true, false), is
        // refused.
        assertThrows(FoundationException.class, () -> new GroupMediator(db, "acme", "team", "Again", null, null).create(true, false));

        GroupMediator edit = new GroupMediator(db);
        edit.setModeration("contributor");
        // edit returns true when it changes the group; the same moderation applied again returns
        // false.
        assertTrue(edit.edit(team, false, false, false));
        assertTrue(GroupRule.emailModerationRequired(team));
        assertFalse(edit.edit(team, false, false, false));
        GroupMediator template = new GroupMediator(db);
        template.setTemplate("acme");
        // Changing the team's template to the project is refused.
        assertThrows(FoundationException.class, () -> template.edit(team, false, false, false));
        tr.abort();
      }
    }
  }
}
