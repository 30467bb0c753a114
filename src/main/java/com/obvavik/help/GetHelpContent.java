package com.obvavik.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Return the content of the requested help file.
 *
 * <p>In that generator, we check that the parameter does not include '..' so that it cannot
 * be used to read files outside the help folder.
 */
@Requires(parameters = "path")
public final class GetHelpContent implements Generator, SingleCheck {

  /**
   * No permission check as we use specific conditions.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No permission is required here; access is limited only by the path check in process.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The path comes straight from the request and ends up inside a file path, so it is the only
    // input that can steer which file is read.
    String path = req.getParameter(StandardParameters.path);

    // Reject paths that try to leave the help folder
    if (path != null && path.contains("..")) {
      // Any occurrence of ".." is rejected, even inside a file name, so no relative step can climb
      // above the help folder.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path for help file");
      return;
    }

    // Check that we can find that file
    File helpFile = new File(Settings.getContextPath() + "weborganic" + File.separator + "help" + File.separator + path +".psml");
    try {
      Path filePath = helpFile.toPath();
      // An unreadable file and a missing file both give the same 404 below.
      if (Files.isReadable(filePath)) {

        // Read the contents for that file
        byte[] helpBytes = Files.readAllBytes(filePath);
        // The file is decoded as UTF-8 before the XML declaration is stripped, since the content
        // is embedded inside the "help-file" element and a second declaration would make the
        // output invalid.
        StringBuffer psml = new StringBuffer(new String(helpBytes, StandardCharsets.UTF_8));
        String helpContent = XMLUtils.removeXMLDeclaration(psml).toString();

        // Create response
        XMLWriter xml = res.getXMLWriter();
        xml.openElement("help-file");
          xml.attribute("path", path);
          xml.writeXML(helpContent);
        xml.closeElement();
        xml.flush();

      } else {
        // return 404 as no file found
        res.setError(GeneratorStatus.NOT_FOUND, "Unable to find readable help file at this location");
      }
    } catch (InvalidPathException ex) {
      // toPath throws this when the assembled name contains characters the file system rejects.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path for help file");
    }
  }

}
