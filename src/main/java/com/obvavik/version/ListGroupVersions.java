/*
 * Lists the distinct release titles of the request's group as XML or JSON. getPermissionCheck
 * supplies a view check on that group, and process queries the request's database for the titles
 * and writes them through the response's universal writer.
 */
package com.obvavik.version;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;

import java.io.IOException;
import java.util.Collection;

@Requires(group=true, database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListGroupVersions implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Retrieve versions
    Collection<String> versions = DatabaseQuery.getUniqueReleaseTitlesByGroup(req.getDatabase(), req.getGroup());

    // Create result
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("versions");

    out.startCollection("versions", OutputPrinter.CollectionOption.JSON_ONLY);
    // Each title becomes one version object with a name field; titles "1.0" and "2.0" give two
    // such objects, and an empty result leaves the collection empty.
    for (String version : versions) {
      out.startObject("version");
      out.field("name", version);
      out.endObject();
    }
    out.endCollection();

    out.endObject();
    // Flush comes last, after every start call has been matched by its end call.
    out.flush();
  }

}
