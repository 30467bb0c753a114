package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.util.Authenticators;

/**
 * The model's links: memberships with their moderator and details, subgroup links, host aliases
 * and authenticator parameters, stored, read back by their queries and deleted as the generators do.
 */
public class ModelTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void membershipStoredAndDeletedWithMember() throws Exception {
    Long groupId;
    Long memberId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = Group.create(db);
      group.setName("acme-model");
      group = group.insert(db);
      Member mem = Member.create(db);
      mem.setUsername("model");
      mem.setCreated(new Date());
      mem = mem.insert(db);
      // As Members.importMember and Memberships.setAsModerator do
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(mem);
      mfg.setNotification("None");
      mfg.setEditorFlags(Role.APPROVER.getFlags());
      mfg.setEditor(Role.APPROVER.isEditor());
      group.addMembersForGroup(mfg);
      MemberGroupDetails details = MemberGroupDetails.create(db);
      details.setField(15, "last");
      mfg.setMemberGroupDetails(details.insert(db));
      mfg.insert(db);
      Moderator mod = Moderator.create(db);
      mfg.setModerator(mod.insert(db));
      tr.commit();
      groupId = group.getId();
      memberId = mem.getId();
    }
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, memberId);
      assertEquals("a", mfg.getEditorFlags());
      assertEquals("last", mfg.getMemberGroupDetails().getField(15));
      assertEquals(mfg.getId(), DatabaseQuery.getModeratorByGroupId(db, groupId).getId());
      Member mem = DatabaseQuery.getMemberById(db, memberId);
      assertEquals("acme-model", mem.getGroupsForMemberCol().iterator().next().getGroup().getName());
      // As DeleteMember does
      Iterator<MemberForGroup> it = mem.getGroupsForMember();
      while (it.hasNext()) {
        MemberForGroup m = it.next();
        Moderator mod = m.getModerator();
        m.setGroup(null);
        m.delete(db);
        if (mod != null) mod.delete(db);
      }
      mem.delete(db);
      tr.commit();
      assertNull(DatabaseQuery.getMemberById(db, memberId));
      assertTrue(DatabaseQuery.getMemberForGroupsByGroupId(db, groupId).isEmpty());
    }
    assertEquals(0, count("MODERATOR"));
    assertEquals(0, count("MEMBER_GROUP_DETAILS"));
  }

  @Test
  void subgroupsAndHostAliases() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group main = DatabaseQuery.getGroupByName(db, "acme");
      Group sub = Group.create(db);
      sub.setName("acme-sub");
      sub = sub.insert(db);
      // As AddSubgroup does
      GroupForGroup link = GroupForGroup.create(db);
      link.setGroup(main);
      link.setMemberGroup(sub);
      link.insert(db);
      main.addGroupForGroup(link);
      Host host = Host.create(db);
      host.setName("model.example.org");
      host = host.insert(db);
      // As CreateHostalias does: adding stores the alias
      HostAlias alias = HostAlias.create(db);
      alias.setName("alias.example.org");
      host.addHostAliases(alias);
      assertNotNull(alias.getId());
      tr.commit();

      tr.begin();
      link = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, main.getId(), sub.getId());
      assertEquals("acme-sub", link.getMemberGroup().getName());
      // As RemoveSubgroup does
      link.getGroup().removeGroupForGroup(link);
      link.delete(db);
      DatabaseQuery.getHostByName(db, "model.example.org").delete(db);
      tr.commit();
      assertNull(DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, main.getId(), sub.getId()));
      assertTrue(main.getMemberGroups().isEmpty());
      assertNull(DatabaseQuery.getHostAliasByName(db, "alias.example.org"));
    }
  }

  @Test
  void authenticatorParametersAndRoles() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Authenticator auth = new Authenticator();
      auth.setType("totp");
      auth.setName("Authenticator app");
      auth.setData("secret");
      auth.putParameter("digits", "6");
      auth.setMember(DatabaseQuery.getMemberById(db, fixture.memberId));
      auth.insert(db);
      tr.commit();
    }
    try (Database db = Database.open()) {
      Authenticator auth = Authenticators.listAuthenticatorsForMemberType(db, fixture.memberId, "totp").get(0);
      assertEquals("6", auth.getParameter("digits"));
      assertEquals("secret", auth.getData());
      assertFalse(auth.isVerified());
      Transaction tr = new Transaction(db);
      tr.begin();
      auth.delete(db);
      tr.commit();
    }
    assertEquals(Role.MODERATOR_AND_APPROVER, Role.forAttribute("moderator_and_approver"));
    assertEquals(Role.CONTRIBUTOR, Role.forTitle("contributor"));
    assertNull(Role.forAttribute("Contributor"));
    assertTrue(Role.APPROVER.compareTo(Role.MANAGER) > 0);
  }

  private static int count(String table) throws Exception {
    try (Connection con = fixture.connect(); Statement s = con.createStatement();
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
