package com.obvavik.db.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

/**
 * The OAuth queries: clients found by identifier, name and member; refresh and reset tokens found
 * by their value, only while valid for their client; paging; the purge of expired tokens.
 */
public class OAuthQueryTest {

  private static TestDatabase fixture;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = TestDatabase.get();
  }

  @Test
  void clients() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = DatabaseQuery.getMemberById(db, fixture.memberId);
      long before = OAuthQuery.getClientCount(db);
      Client client = client(db, "Clients app", member);
      client.setActualSecret("s3cret-value");
      tr.commit();

      tr.begin();
      String identifier = client.getIdentifier();
      assertTrue(Client.isValidIdentifier(identifier));
      Client found = OAuthQuery.getClientByIdentifier(db, identifier.toUpperCase());
      assertEquals(client.getId(), found.getId());
      assertTrue(found.isClientSecret("s3cret-value"));
      assertFalse(found.isClientSecret("other"));
      assertEquals(client.getId(), OAuthQuery.getClient(db, identifier).getId());
      assertEquals(client.getId(), OAuthQuery.getClient(db, client.getId().toString()).getId());
      assertEquals(client.getId(), OAuthQuery.getClientByName(db, "Clients app").getId());
      assertNull(OAuthQuery.getClientByName(db, "No such app"));
      assertEquals(before + 1, OAuthQuery.getClientCount(db));
      assertTrue(OAuthQuery.listClientsByMemberID(db, fixture.memberId).stream().anyMatch(c -> c.getId().equals(client.getId())));
      assertTrue(OAuthQuery.listClientsByMemberID(db, fixture.adminId).isEmpty());
      assertTrue(OAuthQuery.listAllClients(db).stream().anyMatch(c -> c.getId().equals(client.getId())));

      found.delete(db);
      tr.commit();
      assertNull(OAuthQuery.getClientByIdentifier(db, identifier));
    }
  }

  @Test
  void tokens() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = DatabaseQuery.getMemberById(db, fixture.memberId);
      Member admin = DatabaseQuery.getMemberById(db, fixture.adminId);
      Client client = client(db, "Tokens app", member);
      PersistentToken refresh = PersistentToken.issueRefreshToken(db, client, member, "all openid");
      PersistentToken expired = PersistentToken.issue(db, client, member, PersistentToken.Purpose.refresh_token, "all", -1000);
      PersistentToken reset = PersistentToken.issue(db, null, member, PersistentToken.Purpose.reset_password, null, 60_000);
      String value = refresh.getActualToken();
      String expiredValue = expired.getActualToken();
      String resetValue = reset.getActualToken();
      tr.commit();

      tr.begin();
      // A refresh token is only found for its client, and not once expired
      PersistentToken found = OAuthQuery.getPersistentToken(db, value, client.getIdentifier());
      assertNotNull(found);
      assertEquals(fixture.memberId.longValue(), found.getMemberId());
      assertEquals("all openid", found.getScope());
      assertFalse(found.hasExpired());
      assertTrue(found.hasExpiredAt(new java.util.Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))));
      assertNull(OAuthQuery.getPersistentToken(db, value, "0000000000000000"));
      assertNull(OAuthQuery.getPersistentToken(db, expiredValue, client.getIdentifier()));
      assertTrue(OAuthQuery.getPersistentToken(db, expiredValue).hasExpired());
      assertNull(OAuthQuery.getPersistentToken(db, "not a token"));

      // A reset token is found for its member only
      PersistentToken r = OAuthQuery.getPersistentToken(db, resetValue, member);
      assertTrue(r.hasPurpose(PersistentToken.Purpose.reset_password));
      assertNull(OAuthQuery.getPersistentToken(db, resetValue, admin));
      assertEquals(r.getId(), OAuthQuery.getPersistentToken(db, r.getId()).getId());

      assertEquals(2, OAuthQuery.listPersistentTokensByClientID(db, client.getId()).size());
      assertEquals(3, OAuthQuery.listPersistentTokensByMemberID(db, fixture.memberId).size());

      // Pages of refresh tokens, newest first
      List<PersistentToken> all = OAuthQuery.listRefreshTokens(db, 1, 100);
      assertEquals(2, all.size());
      assertEquals(1, OAuthQuery.listRefreshTokens(db, 2, 1).size());
      assertEquals(all.get(1).getId(), OAuthQuery.listRefreshTokens(db, 2, 1).get(0).getId());
      assertTrue(OAuthQuery.listRefreshTokens(db, 3, 1).isEmpty());

      // The purge removes the expired token only
      assertEquals(1, OAuthQuery.purgeRefreshTokens(db));
      tr.commit();
      assertNull(OAuthQuery.getPersistentToken(db, expiredValue));
      assertNotNull(OAuthQuery.getPersistentToken(db, value));

      // Deleting a member's tokens and clients, as DeleteMember does
      tr.begin();
      for (PersistentToken t : OAuthQuery.listPersistentTokensByMemberID(db, fixture.memberId)) t.delete(db);
      for (Client c : OAuthQuery.listClientsByMemberID(db, fixture.memberId)) c.delete(db);
      tr.commit();
      assertTrue(OAuthQuery.listPersistentTokensByMemberID(db, fixture.memberId).isEmpty());
      assertNull(OAuthQuery.getClientByName(db, "Tokens app"));
    }
  }

  @Test
  void purgeThread() throws Exception {
    String value;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = DatabaseQuery.getMemberById(db, fixture.adminId);
      value = PersistentToken.issue(db, null, member, PersistentToken.Purpose.activate_member, null, -1).getActualToken();
      tr.commit();
    }
    new PersistentTokenPurgeThread().run();
    try (Database db = Database.open()) {
      assertNull(OAuthQuery.getPersistentToken(db, value));
    }
  }

  private static Client client(Database db, String name, Member member) throws Exception {
    Client client = Client.create(db);
    client.setName(name);
    client.setMember(member);
    client.setGrant(GrantType.authorization_code);
    client.setScope("all");
    client.setRefreshTokenMaxAge(1, TimeUnit.DAYS);
    return client.insert(db);
  }
}
