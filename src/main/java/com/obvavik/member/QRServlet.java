/*
 * Serves the setup data for a member's pending TOTP authenticator, either as a 200x200 PNG QR code
 * or as the raw otpauth URL in plain text. doGet checks the "authenticator" parameter, opens the
 * database, requires an authenticated internal user, and then looks up an unverified authenticator
 * of that member whose type must be "totp". The URL is built from the authenticator, an account
 * name and the webSiteAddress setting as issuer. Any exception or error after the database is
 * obtained is logged and answered with a 500.
 */
package com.obvavik.member;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvavik.base.generator.Output;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Servlet that generates QR codes for Authenticator's.
 *
 * <p>Those QR codes may be either in PNG format, or return a <i>otpauth://</i>
 * URL as plain text if the requested URL ends with '.txt'.
 */
@Output(types={OutputType.PNG,OutputType.TEXT})
@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public class QRServlet extends HttpServlet {

  /**
   * As per requirement for serializable classes.
   */
  private static final long serialVersionUID = -6743554136164631004L;

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(QRServlet.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Check that valid parameters have been provided
    String authId = req.getParameter("authenticator");
    // A missing or empty id is rejected before any database work, so the database is never opened
    // for it.
    if (authId == null || authId.isEmpty()) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unspecified authenticator");
      return;
    }
    Database db = WebRequest.getDatabase(res);
    // Try-with-resources closes the database on every early return. A null resource is allowed and
    // simply not closed.
    try (Database database = db) {
      if (db == null) return; // Code will have already responded
      Permissions perm = new Permissions();
      // perm is filled in by the check and its member id is read next. On a failed check the
      // method returns without writing anything more.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) return;
      Long memberId = perm.getMemberId();
      if (memberId == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
        return;
      }
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
        return;
      }
      // The lookup uses both the member id and the requested id. A null result ends the request
      // with a 400.
      Authenticator authenticator = Authenticators.getUnverifiedAuthenticator(db, memberId, authId);
      if (authenticator == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No authenticator requiring verification found");
        return;
      }
      // Ensure that the authenticator supports QR codes
      if (!"totp".equals(authenticator.getType())) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Specified authenticator type does not support QR codes");
        return;
      }
      String issuer = GlobalSettings.get("webSiteAddress");
      // Java checks assertions only when they are enabled at run time. Otherwise a null issuer is
      // passed on to the URL builder.
      assert issuer != null;
      String account = member.getEmail();
      // "No Email" is a marker for a member without an address. For example, a member with that
      // email value and username "demo" gets account "demo".
      if ("No Email".equals(account)) {
        account = member.getUsername();
      }
      String otpUrl = TOTP.getAuthenticatorOTPAuthURL(authenticator, account, issuer);
      // The output format depends only on the URI suffix. A request to ".../qr.txt" gets text, and
      // any other path gets PNG.
      if (req.getRequestURI().endsWith(".txt")) {
        res.setContentType("text/plain");
        res.getWriter().write(otpUrl);
        res.flushBuffer();
      } else {
        try {
          QRCodeWriter qrCodeWriter = new QRCodeWriter();
          // TODO Allow customization of QR code size
          BitMatrix bitMatrix = qrCodeWriter.encode(otpUrl, BarcodeFormat.QR_CODE, 200, 200);
          // TODO Allow other formats, such as JPG/SVG?
          res.setContentType("image/png");
          // The content type is set before the image bytes are streamed, because headers cannot
          // change once the body is committed.
          MatrixToImageWriter.writeToStream(bitMatrix, "PNG", res.getOutputStream());
          res.flushBuffer();
        } catch (WriterException e) {
          // Only encode throws WriterException here, so this covers an otpauth URL that cannot be
          // turned into a QR code.
          LOGGER.error("Could not generate QR Code", e);
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate QR Code");
        }
      }
    } catch (Throwable ex) {
      // Also catches IOExceptions from writing the response and exceptions thrown while closing
      // the database.
      LOGGER.error("Unable to generate the QR code for authenticator", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate the QR code for authenticator");
    }
  }
}
