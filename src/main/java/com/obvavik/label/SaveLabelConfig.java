/*
 * Saves, reverts or just returns a group's label configuration, kept in a per-group file. Changes
 * happen only when the group has an owner directory that is the group itself or a dash-prefixed
 * parent of its name: with "use_default" set the file is deleted, otherwise each "<type>-label"
 * parameter is parsed into labels and the collected config is saved. Both changes go to the
 * security log. The config just saved is printed; in every other case the owner's current config
 * is loaded and printed.
 */
package com.obvavik.label;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

@Requires(group = true)
@Output (types = {OutputType.JSON, OutputType.XML})
public final class SaveLabelConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ConfigureProjectCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);

    Group group = req.getGroup();
    String owner = group.getOwnerDirectory();
    logger.debug("Owner: {}", owner);

    try {

      LabelConfig config = null;

      boolean useDefault = "true".equals(req.getParameter(StandardParameters.use_default));

      if (owner != null && isValidOwner(group, owner)) {
        if (useDefault) {
          // revert to the default settings by deleting the config file
          File f = LabelConfigManager.getConfigFile(group);
          logger.info("Deleting label config file: {}", f.getAbsolutePath());
          SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE, "Label configuration for {} was reverted to default", group.getName());
          // The file is deleted only when it exists, and the delete's boolean result is not
          // checked.
          if (f.exists()) f.delete();

        } else {

          for (LabelType type : LabelType.values()) {
            // Types with no parameter are left out of the saved config, not cleared.
            String infos = req.getParameter(type.key()+"-label");
            if (infos != null) {
              List<LabelInfo> labels = new ArrayList<>();
              // Splits on commas not preceded by a backslash, so "a:b,c\,d" gives "a:b" and
              // "c\,d"; empty pieces such as the one between ",," are skipped.
              for (String info : infos.split("(?<!\\\\),")) {
                if (info.length() > 0) labels.add(toLabelInfo(info));
              }
              if (config == null) {
                // The config is created only once a label parameter appears, so a request with
                // none saves no file.
                config = new LabelConfig(owner);
              }
              config.set(type, labels);
            }
          }

          // save the config file
          if (config != null) {
            File f = LabelConfigManager.getConfigFile(group);
            logger.info("Saving label config file: {}", f.getAbsolutePath());
            LabelConfigManager.save(f, config);
            SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE, "Label configuration for {} was modified", group.getName());
          }
        }
      }
      // Reached after a revert, with an owner that is null or not a valid one, or when no label
      // parameters were sent, and the owner's stored config is printed.
      if (config == null) {
        config = LabelConfigManager.getLabelConfig(owner);
      }
      UniversalPrinter out = res.getUniversalWriter();
      config.print(out);
      out.flush();

    } catch (SAXException ex) {
      throw new IOException(ex);
    }
  }

//--------------------------------------------------------------------------------------------------------------------
  // Private helper methods
  //--------------------------------------------------------------------------------------------------------------------

  private static LabelInfo toLabelInfo(String info) {
    // name:description:color
    String[] data = info.split("(?<!\\\\):");
    // Splits on colons not preceded by a backslash, then turns "\," and "\:" back into "," and
    // ":"; "Urgent:Needs\: review:red" gives name "Urgent", description "Needs: review", color
    // "red", and pieces past the third are ignored.
    String name = data[0].replaceAll("\\\\(,|:)", "$1");
    String description = data.length > 1 ? data[1].replaceAll("\\\\(,|:)", "$1") : null;
    String color = data.length > 2 ? data[2].replaceAll("\\\\(,|:)", "$1") : null;
    LabelInfo label = new LabelInfo(name, description);
    label.setColor(color);
    return label;
  }

  private static boolean isValidOwner(Group group, String owner) {
    // An owner "acme" matches group "acme" or "acme-docs" but not "acmex", because the dash is
    // required.
    return group.getName().equals(owner) || group.getName().startsWith(owner + "-");
 }
}
