/*
 * Emails an error report carrying the request's content parameter to the address in the group's
 * errorReportAddress property, then answers with a report-sent object. process checks in order
 * that emails are enabled, that the group properties load from the database, that the address is
 * valid, and that sending succeeds. Each of these failures sets an error status and returns before
 * anything is written. Only authenticated internal users may call it.
 */
package com.obvavik.system;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an error report by email to the address set in the group property
 * <code>errorReportAddress</code>.
 *
 */
@Requires(database=true, parameters="content")
@Output(types={OutputType.JSON, OutputType.XML})
public final class ReportError implements Generator, SingleCheck {

  /**
   * Static logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ReportError.class);

  /**
   * {@inheritDoc}
   */
  @ContentPermission(AuthenticatedInternalCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // This is the same check class named in the ContentPermission annotation above.
    return new AuthenticatedInternalCheck();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Check parameters
    String content = req.getParameter(StandardParameters.content);
    if (content == null)
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter content");
    // This is checked before the database lookup, so nothing is loaded when no email could go out,
    // and it answers UNAVAILABLE rather than a server error.
    if (Emails.areDisabled()) {
      res.setError(GeneratorStatus.UNAVAILABLE, "Report cannot be sent when emails are disabled");
      return;
    }

    // Retrieve the error report address
    String errorReportAddress;
    try {
      // The address comes from the request group's properties, so the group decides where the
      // report goes.
      errorReportAddress = GroupProperties.get(req.getDatabase(), req.getGroup()).getProperty("errorReportAddress");
    } catch (DatabaseException ex) {
      // A database failure is logged with its stack trace, and its message is passed back to the
      // caller as SERVER_ERROR.
      LOGGER.error("Failed to load group properties", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: " + ex.getMessage());
      return;
    }
    // An address that fails Emails.isAddress is reported as UNAVAILABLE, the same status as
    // disabled emails, since in both cases the report cannot be delivered.
    if (!Emails.isAddress(errorReportAddress)) {
      res.setError(GeneratorStatus.UNAVAILABLE, "Report cannot be sent when group property errorReportAddress is invalid");
      return;
    }

    // Send email
    try {
      // The database and group are passed along with the content, and the notify-async setting is
      // taken from the request through Emails.
      Emails.sendErrorReport(req.getDatabase(), errorReportAddress, req.getGroup(), content, Emails.getNotifyAsyncParameter(req));
    } catch (EmailException ex) {
      LOGGER.error("Failed to send error report email", ex);
      // Send failures map to UNAVAILABLE rather than SERVER_ERROR and include the mail error's
      // message.
      res.setError(GeneratorStatus.UNAVAILABLE, "Report could not be sent: " + ex.getMessage());
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("error-report");
    // The flag is written as the string "true", not as a boolean value.
    out.field("report-sent", "true");
    out.endObject();
    out.flush();
  }

}
