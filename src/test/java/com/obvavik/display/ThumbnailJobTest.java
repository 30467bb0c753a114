package com.obvavik.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.service.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

/**
 * Job 26, thumbnails: a PSML document without cover gets the PSML cover with its title; an image
 * and a PDF whose files exist get their picture and first page, scaled to the servlet's size.
 */
class ThumbnailJobTest {

  @Test
  void thumbnailsOfDocuments() throws Exception {
    TestDatabase fixture = TestDatabase.get();
    HttpResponse<byte[]> res = thumbnail(fixture.documentId);
    assertEquals(200, res.statusCode());
    String svg = new String(res.body(), StandardCharsets.UTF_8);
    assertTrue(svg.contains("aria-label=\"PSML document\"") && svg.contains(">doc</tspan>"), svg);

    Path folder = Files.createDirectories(TestServer.webapp().resolve("ps/acme/thumbs-" + UUID.randomUUID()));
    ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("a.png").toFile());
    try (PDDocument pdf = new PDDocument()) {
      pdf.addPage(new PDPage());
      pdf.save(folder.resolve("a.pdf").toFile());
    }
    List<Long> ids = List.of(document(folder, "a.png", "image/png"), document(folder, "a.pdf", "application/pdf"));
    try {
      for (long id : ids) {
        res = thumbnail(id);
        assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
        assertEquals("image/jpeg", res.headers().firstValue("Content-Type").orElse(""));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(res.body()));
        assertEquals(400, Math.max(image.getWidth(), image.getHeight()), 1, "scaled to the servlet's size");
      }
    } finally {
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        for (long id : ids) {
          URI uri = DatabaseQuery.getURIById(db, id);
          for (Locator loc : List.copyOf(uri.getLocatorsCol())) LocatorRule.deleteLocator(db, uri, loc);
          uri.delete(db);
        }
        tr.commit();
      }
      FileUtils.deleteQuietly(folder.toFile());
    }
  }

  private static HttpResponse<byte[]> thumbnail(long uri) throws Exception {
    HttpRequest.Builder get = HttpRequest.newBuilder(TestServer.uri("/image/thumbnail?uri=" + uri));
    return TestServer.servlet(HttpClient.newHttpClient(), get, TestDatabase.get().memberId, HttpResponse.BodyHandlers.ofByteArray());
  }

  /** @return the id of a new document of acme, the file of that name in the folder, of that type. */
  private static long document(Path folder, String name, String type) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = TestDatabase.document(db, "/" + TestServer.webapp().relativize(folder) + "/" + name);
      uri.setType(type);
      uri.setBehavior(null);
      tr.commit();
      return uri.getId();
    }
  }
}
