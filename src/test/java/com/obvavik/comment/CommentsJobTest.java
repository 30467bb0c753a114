package com.obvavik.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.service.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Job 14, comments: a thread of two comments on the fixture's document, read by its author through
 * a reply's id as one discussion.
 */
class CommentsJobTest {

  @Test
  void discussionOfAReply() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    long root, reply;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI doc = DatabaseQuery.getURIById(db, fixture.documentId);
      XLink topic = fixture.comment(db, "Topic", 1);
      XLinkRule.addXLink(db, topic, doc, null, null);
      XLink answer = fixture.comment(db, "Answer", 2);
      XLinkRule.addXLink(db, answer, doc, null, topic.getId());
      XLinkRule.updateThreadEnd(topic);
      tr.commit();
      root = topic.getId();
      reply = answer.getId();
    }
    try {
      HttpResponse<String> res = TestServer.behindLicence("/api/get-discussion?id=" + reply, "application/xml", fixture.memberId);
      assertEquals(200, res.statusCode(), res.body());
      Element discussion = TestServer.xml(res.body());
      assertEquals("discussion", discussion.getTagName());
      assertEquals(Long.toString(root), discussion.getAttribute("id"));
      assertEquals(Long.toString(fixture.documentId), ((Element) discussion.getElementsByTagName("uri").item(0)).getAttribute("id"));
      var comments = discussion.getElementsByTagName("comment");
      assertEquals(2, comments.getLength(), res.body());
      assertEquals("Topic", ((Element) comments.item(0)).getAttribute("title"));
      assertEquals("Answer", ((Element) comments.item(1)).getAttribute("title"));
      assertEquals(404, TestServer.behindLicence("/api/get-discussion?id=" + (reply + 1000), "application/xml", fixture.memberId).statusCode());
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        XLink topic = DatabaseQuery.getXLinkById(db, root);
        Locator loc = topic.getLocatorsForXLinkCol().iterator().next().getLocator();
        XLinkRule.deleteXLink(db, tr, topic, loc);
        tr.commit();
      }
    }
  }
}
