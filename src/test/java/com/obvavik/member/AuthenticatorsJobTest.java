package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.util.Authenticators;
import com.obvavik.service.TestServer;

/**
 * Job 6, MFA authenticators: a member creates an authenticator, which their list shows and whose
 * QR code they get, and deletes an authenticator of their own, and no one else's.
 */
class AuthenticatorsJobTest {

  @Test
  void deleteOwnAuthenticator() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    // Logged in only (the server starts first: it reopens the database)
    assertEquals(401, TestServer.postBehindLicence("/api/delete-authenticator?authenticator=1", "application/xml", null).statusCode());
    // Inserted straight into the database and committed before any request, so the server sees it
    // when asked to delete it.
    String id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Authenticator auth = new Authenticator();
      auth.setMember(DatabaseQuery.getMemberById(db, fixture.memberId));
      auth.setType("totp");
      auth.setName("Phone");
      auth.setData("JBSWY3DPEHPK3PXP");
      auth.putParameter("digits", "6");
      id = auth.insert(db).getId().toString();
      tr.commit();
    }
    String path = "/api/delete-authenticator?authenticator=" + id;
    // The administrator has no authenticator with that id: it stays
    HttpResponse<String> other = TestServer.postBehindLicence(path, "application/xml", fixture.adminId);
    assertEquals(400, other.statusCode(), other.body());
    try (Database db = Database.open()) {
      assertNotNull(Authenticators.getAuthenticator(db, fixture.memberId, id));
    }
    HttpResponse<String> res = TestServer.postBehindLicence(path, "application/xml", fixture.memberId);
    assertEquals(200, res.statusCode(), res.body());
    assertEquals("authenticator-delete", TestServer.xml(res.body()).getTagName());
    try (Database db = Database.open()) {
      assertNull(Authenticators.getAuthenticator(db, fixture.memberId, id));
    }
  }

  @Test
  void createAndListAuthenticator() throws Exception {
    Long member = TestDatabase.get().memberId;
    // An unknown type is refused with 400 before anything is created, so it leaves nothing to
    // clean up.
    assertEquals(400, TestServer.postBehindLicence("/api/create-authenticator?type=pigeon", "application/xml", member).statusCode());
    // The "+" in the query decodes to a space, hence the name "Job phone" checked below.
    HttpResponse<String> res = TestServer.postBehindLicence("/api/create-authenticator?type=totp&name=Job+phone", "application/xml", member);
    assertEquals(200, res.statusCode(), res.body());
    Element created = (Element) TestServer.xml(res.body()).getElementsByTagName("authenticator").item(0);
    String id = created.getAttribute("id");
    assertEquals("totp", created.getAttribute("type"));
    assertEquals("Job phone", created.getAttribute("name"));
    // A new authenticator starts unverified, and the stored row below agrees.
    assertEquals("false", created.getAttribute("verified"));
    try {
      res = TestServer.behindLicence("/api/list-authenticators", "application/xml", member);
      assertEquals(200, res.statusCode(), res.body());
      Element list = TestServer.xml(res.body());
      assertTrue(list.getAttribute("supported").contains("totp"), res.body());
      NodeList listed = list.getElementsByTagName("authenticator");
      // Exactly one holds only while no other test leaves an authenticator for this member: the
      // finally block removes this one, and the delete test removes its own.
      assertEquals(1, listed.getLength(), res.body());
      assertEquals(id, ((Element) listed.item(0)).getAttribute("id"));
      // The QR servlet is reached with the member's session, the same member that owns the
      // authenticator.
      HttpRequest.Builder qr = HttpRequest.newBuilder(TestServer.uri("/ps/servlet/com.obvavik.member.QRServlet?authenticator=" + id));
      HttpResponse<byte[]> image = TestServer.servlet(HttpClient.newHttpClient(), qr, member, HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, image.statusCode(), new String(image.body()));
      assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
      // The QR code holds the authenticator's secret for the member's app
      String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
          new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(image.body())))))).getText();
      try (Database db = Database.open()) {
        Authenticator stored = Authenticators.getAuthenticator(db, member, id);
        assertFalse(stored.isVerified());
        String secret = ConfidentialData.getData(stored);
        assertFalse(secret == null || secret.isEmpty(), "a TOTP secret");
        // The "@" of the label appears as "%40", and the "&" after the secret makes this match the
        // whole parameter rather than a prefix of it.
        assertTrue(url.startsWith("otpauth://totp/") && url.contains("jsmith%40example.org?secret=" + secret + "&"), url);
      }
    } finally {
      // Runs even when an assertion fails, so the next run's count of one still holds.
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Authenticators.getAuthenticator(db, member, id).delete(db);
        tr.commit();
      }
    }
  }
}
