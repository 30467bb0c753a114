/*
 * Imports members from the data parameter and reports each one as created, existing or failed.
 * Members.importMembers fills three lists owned by this method in a single call, using the
 * request's database and transaction. Only after it returns are the counts logged to the security
 * log and the lists written out.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A service to import members from the supplied data.
 */
@Requires(database=true, parameters="data")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ImportMembers implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String data = req.getParameter(StandardParameters.data);
    // Defaults to false when the parameter is absent; the value is passed straight to
    // importMembers.
    boolean createpersonal = req.getParameter(StandardParameters.createpersonal, false);

    List<Members.MemberDetails> created = new ArrayList<>();
    List<Members.MemberDetails> existing = new ArrayList<>();
    List<Members.MemberDetails> failed = new ArrayList<>();
    try {
      Members.importMembers(db, tr, data, createpersonal, null, null, null, false, created, existing, failed);
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Imported members: {} created, {} existing, {} failed", created.size(), existing.size(), failed.size());
    } catch (Exception ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members-import");
    // Entries appear grouped by outcome: all created first, then existing, then failed, each
    // labelled by the string passed to toUniversal; for example two created and one failed member
    // yield two created entries followed by one error entry.
    out.startCollection("imports", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Members.MemberDetails md : created) {
      md.toUniversal(out, "created");
    }
    for (Members.MemberDetails md : existing) {
      md.toUniversal(out, "existing");
    }
    for (Members.MemberDetails md : failed) {
      md.toUniversal(out, "error");
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
