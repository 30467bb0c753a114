package com.obvavik.content;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Retrieve space available for documents.
 *
 */
public final class GetSpaceAvailableForDocuments implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Simply use the document folder as our usable space
    // Total space may not be accurate, as it may have more space above and below the partition
    File documents = new File(Settings.getDocumentPath());
    // Both values are in bytes and are 0 if the path does not exist.
    long usable = documents.getUsableSpace();
    long total = documents.getTotalSpace();
    
    // Output results
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("disk-space");
    xml.attribute("usable", Long.toString(usable));
    xml.attribute("total", Long.toString(total));
    xml.closeElement();
  }

}
