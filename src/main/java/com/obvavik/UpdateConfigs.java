/*
 * Migrates an older installation to a new file layout. It converts JSON editor configs to XML by
 * walking the template directories, and it relocates logs, cache, index, templates, woconfig and
 * publisher template files under WEB-INF/state and WEB-INF/config/template. Conversion runs from
 * convertEditorConfigs through convertEditorConfigJsonToXml, which hands each JSON section to a
 * converter that writes through the shared XMLWriter; convertAutoSuggest serves both the xref and
 * field converters. The moves use File.renameTo and the recursive moveTemplateFiles, which
 * resolves name clashes and deletes emptied source folders. All paths are built from
 * Settings.getContextPath(), and the only shared state is the logger.
 */
package com.obvavik;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains updates for initializing the config, log and state files in the new file structure.
 */
public final class UpdateConfigs {

  /**
   * Conversion failures are logged through this logger and not thrown, so one bad file does not
   * stop the rest of the walk.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(UpdateConfigs.class);

  /**
   * The path under editor configs where the export configuration files should be moved
   */
  private final static String EXPORT_CONFIG_PATH = "document"+File.separator+"psml"+File.separator+"export";

  /**
   * The path under editor configs where the upload configuration files should be moved
   */
  private final static String UPLOAD_CONFIG_PATH = "document"+File.separator+"docx"+File.separator+"upload";

  /**
   * Convert "editor-config.json" files in template folders and sub-folders to "editor-config.xml"
   */
  public static void convertAllEditorConfigs() {
    LOGGER.info("Converting all editor-config.json config files to XML");

    // The path is built by plain concatenation, so the context path must end with a separator for
    // this to resolve to WEB-INF/template.
    File dir = new File(Settings.getContextPath()+"WEB-INF"+File.separator+"template");

    // This reads the old template location, which moveConfigAndStateFiles empties of non-default
    // folders, so converting first lets those folders be converted before they move.
    convertEditorConfigs(dir);
  }

  /**
   * Convert "editor-config.json" files in specified template folder and it sub-folders to "editor-config.xml"
   */
  public static void convertEditorConfigs(File dir) {

    // listFiles returns null when the directory is missing or unreadable, in which case there is
    // nothing to convert.
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      // Directories are searched depth-first, and each editor-config.json is handled in the folder
      // where it is found.
      if (file.isDirectory()) {
        convertEditorConfigs(file);
      } else if ("editor-config.json".equals(file.getName())) {
        File target = new File(dir, "editor-config.xml");
        // An existing XML file is never overwritten; the JSON file is left in place and the case
        // is only logged.
        if (target.exists()) {
          LOGGER.error("Unable to convert file as editor-config.xml already exists for {}", file.getAbsolutePath());
        } else {
          LOGGER.info("Converting {}/editor-config.json to XML", file.getParentFile().getName());
          // The flag is checked after try-with-resources has closed the stream, so a half-written
          // XML file can be removed; otherwise it would trip the exists check above on a later
          // run.
          boolean delete = false;
          // do conversion
          try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            XMLWriter xml = new XMLWriterImpl(out);
            xml.setIndentChars("  ");
            convertEditorConfigJsonToXml(xml, file);
            xml.flush();
          } catch (Exception ex) {
            // Any failure, including malformed JSON, is logged here and the loop goes on to the
            // next entry.
            LOGGER.error("Unable to convert file {} error: {}", file.getAbsolutePath(), ex.getMessage());
            delete = true;
          }
          if (delete && target.exists()) {
            // The result of delete is ignored; a leftover file would only block a later conversion
            // of this folder.
            target.delete();
          }
        }
      }
    }
  }

  /**
   * Converts a single "editor-config.json" file to "editor-config.xml".
   *
   * <p>Only the parts that we support previously in "editor-config.json" are converted.
   */
  public static void convertEditorConfigJsonToXml(XMLWriter xml, File json) throws JsonProcessingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    // Parse errors propagate to convertEditorConfigs, which logs them and deletes the target.
    JsonNode node = mapper.readTree(json);

    // The root element is written even when none of the known sections is present, giving an empty
    // editor-configs element.
    xml.openElement("editor-configs", true);

    // JsonNode.get returns null for a missing key, and each converter returns early on null. The
    // order of these calls fixes the order of the editor-config children.
    convertXRefConfig(xml, node.get("PSMLXRefsConfig"));
    convertFieldsConfig(xml, "PSMLProperties", node.get("PSMLPropertiesConfig"));
    convertFieldsConfig(xml, "PSMLMetadata", node.get("PSMLMetadataConfig"));
    convertFieldsConfig(xml, "PSMLLabelValues", node.get("PSMLLabelValuesConfig"));
    // TODO "PSMLSettings"

    xml.closeElement(); // end editor-configs
  }

  /**
   * Convert "PSMLXRefsConfig" JSON to XML
   */
  private static void convertXRefConfig(XMLWriter xml, @Nullable JsonNode psmlxref) throws IOException {
    // A missing section produces no output at all.
    if (psmlxref == null) return;

    xml.openElement("editor-config", true);
    xml.attribute("name", "PSMLXRefs");

    // Each top-level key becomes an xref-config fragmenttype. For example
    // {"default":{"xref":{"type":"None","manualtitle":"T"}}} becomes xref-config
    // fragmenttype="default" containing xref type="none" title="T".
    Iterator<Map.Entry<String, JsonNode>> topentries = psmlxref.fields();
    while (topentries.hasNext()) {
      Map.Entry<String, JsonNode> topentry = topentries.next();

      xml.openElement("xref-config", true);
      xml.attribute("fragmenttype", topentry.getKey());

      JsonNode topnode = topentry.getValue();
      JsonNode node = topnode.get("xref");
      if (node != null) {
        xml.openElement("xref", true);
        Iterator<Map.Entry<String, JsonNode>> entries = node.fields();
        while (entries.hasNext()) {
          Map.Entry<String, JsonNode> entry = entries.next();
          String name = entry.getKey();
          String value = entry.getValue().asText();
          if ("reversetype".equals(name)) {
            // reversetype is dropped; every other key is copied as an attribute of the same name,
            // except manualtitle, which becomes title.
            continue; // not converted
          }
          if ("manualtitle".equals(name)) {
            name = "title"; // rename attribute
          }
          if ("type".equals(name)) {
            value = value.toLowerCase(); // lowercase values
          }
          xml.attribute(name, value);
        }
        xml.closeElement();
      }

      // autosuggest is written after the xref element, as a sibling inside the same xref-config.
      node = topnode.get("autosuggest");
      if (node != null)
        convertAutoSuggest(xml, node);

      xml.closeElement(); // end xref-config
    }

    xml.closeElement(); // end editor-config
  }

  /**
   * One converter serves the properties, metadata and label-values sections, with the name
   * argument as the name attribute. Only the "fields" object is read; an editor-config element is
   * still written when it is absent.
   */
  private static void convertFieldsConfig(XMLWriter xml, String name, @Nullable JsonNode psmlfields) throws IOException {
    if (psmlfields == null) return;

    xml.openElement("editor-config", true);
    xml.attribute("name", name);

    JsonNode fields = psmlfields.get("fields");
    if (fields != null) {
      Iterator<Map.Entry<String, JsonNode>> entries = fields.fields();
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        convertField(xml, entry.getKey(), entry.getValue());
      }
    }

    xml.closeElement(); // end editor-config
  }

  private static void convertField(XMLWriter xml, String fieldname, JsonNode field) throws IOException {
    xml.openElement("field", true);
    xml.attribute("name", fieldname);

    // Attributes are emitted in this loop before any child element is opened, so they stay on the
    // field start tag.
    Iterator<Map.Entry<String, JsonNode>> entries = field.fields();
    while (entries.hasNext()) {
      Map.Entry<String, JsonNode> entry = entries.next();
      String name = entry.getKey();
      // Only the supported attributes are copied
      if ("label".equals(name) || "type".equals(name) || "placeholder".equals(name)
          || "pattern".equals(name) || "autocomplete".equals(name) || "unique".equals(name)
          || "readonly".equals(name)) {
        // Non-string values are written as their text form, so a JSON true becomes "true".
        xml.attribute(name, entry.getValue().asText());
      }
    }

    JsonNode autosuggest = field.get("autosuggest");
    if (autosuggest != null) {
      // Here xref-config only wraps the autosuggest, with no fragmenttype attribute, unlike in
      // convertXRefConfig.
      xml.openElement("xref-config", true); // no fragment-type
      convertAutoSuggest(xml, autosuggest);
      xml.closeElement();
    }

    // Each element of values becomes one value element with its text, in array order.
    JsonNode values = field.get("values");
    if (values != null) {
      Iterator<JsonNode> nodes = values.iterator();
      while (nodes.hasNext()) {
        JsonNode node = nodes.next();
        xml.element("value", node.asText());
      }
    }

    xml.closeElement(); // end field
  }

  /**
   * Writes an autosuggest element, then an optional sibling target element. fields and display
   * become comma-separated attributes on autosuggest, while group and the entries of with are
   * collected for target.
   */
  private static void convertAutoSuggest(XMLWriter xml, JsonNode autosuggest) throws IOException {

    String documenttype = null;
    String folder = null;
    String group = null;

    // The questionfields and displayfields attributes are added while this element is open; group
    // and the with values are only stored, because they belong on target, which can only start
    // after autosuggest closes.
    xml.openElement("autosuggest", false); // empty element

    JsonNode node = autosuggest.get("group");
    if (node != null)
      group = node.asText();

    node = autosuggest.get("fields");
    if (node != null)
      xml.attribute("questionfields", childrenToCommaSeparated(node));

    node = autosuggest.get("display");
    if (node != null)
      xml.attribute("displayfields", childrenToCommaSeparated(node));

    node = autosuggest.get("with");
    // Filters collect every with entry except psancestor and psdocumenttype as name:value. For
    // example {"psancestor":"/a","lang":"en","status":"x"} gives folder "/a" and filters
    // "lang:en,status:x".
    StringBuilder filters = new StringBuilder();
    if (node != null) {
      Iterator<Map.Entry<String, JsonNode>> entries = node.fields();
      boolean first = true;
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        String name = entry.getKey();
        String value = entry.getValue().asText();
        if ("psancestor".equals(name)) {
          folder = value;
          continue;
        }
        if ("psdocumenttype".equals(name)) {
          documenttype = value;
          continue;
        }
        // The first flag is only cleared once something is appended, so skipped entries that come
        // first never cause a leading comma.
        if (!first) {
          filters.append(",");
        }
        filters.append(name).append(":").append(value);
        first = false;
      }
    }
    xml.closeElement(); // end autosuggest

    // target is written only when at least one of its four values was found.
    if (group != null || documenttype != null || folder != null || filters.length() != 0) {
      xml.openElement("target", false); // empty element
      if (group != null)
        xml.attribute("group", group);
      if (documenttype != null)
        xml.attribute("documenttype", documenttype);
      if (folder != null)
        xml.attribute("folder", folder);
      if (filters.length() != 0)
        xml.attribute("filters", filters.toString());
      xml.closeElement(); // end target
    }
  }

  /**
   * Joins the text of each child with commas, without a trailing comma; ["title","date"] gives
   * "title,date".
   */
  private static String childrenToCommaSeparated(JsonNode node) {
    StringBuilder res = new StringBuilder();
    Iterator<JsonNode> children = node.iterator();
    while (children.hasNext()) {
      JsonNode child = children.next();
      res.append(child.asText());
      if (children.hasNext())
        res.append(",");
    }
    return res.toString();
  }

  /**
   * Moves logfiles from WEB-INF/logs to WEB-INF/state/logs
   */
  public static void moveLogFiles() throws IOException {

    File web_inf_dir = new File(Settings.getContextPath()+"WEB-INF");
    File new_state_dir = new File(web_inf_dir, "state");

    File oldlogs = new File(web_inf_dir, "logs");
    File newlogs = new File(new_state_dir, "logs");

    // Runs only if the old folder exists and the new one does not, so a repeated run does nothing
    // and never merges into an existing state/logs.
    if (oldlogs.exists() && !newlogs.exists()) {

      LOGGER.info("Moving log files to new location");

      // Make sure all directories exist
      new_state_dir.mkdirs();

      // renameTo reports failure only through its return value, so the failure is turned into an
      // IOException here.
      if (!oldlogs.renameTo(newlogs)) throw new IOException("Could not move " + oldlogs.getAbsolutePath() + " to " + newlogs.getAbsolutePath());
    }
  }

  /**
   * Moves the state files from WEB-INF/cache and WEB-INF/index to WEB-INF/state,
   * templates from WEB-INF/template to WEB-INF/config/template,
   * woconfig from Webapp/woconfig to Webapp/WEB-INF/config/template
   * and publisher config files from ps-publisher/WEB-INF/template
   * to Webapp/WEB-INF/config/template
   */
  public static void moveConfigAndStateFiles() throws IOException {
    LOGGER.info("Moving config and state files to new file structure");

    File web_inf_dir = new File(Settings.getContextPath()+"WEB-INF");

    File new_state_dir = new File(web_inf_dir, "state");
    // The mkdirs result is ignored; it returns false when the folder already exists.
    new_state_dir.mkdirs();

    File oldcache = new File(web_inf_dir, "cache");
    // There is no check on whether state/cache already exists; if renameTo returns false, the
    // method stops here with an IOException before any template is touched.
    if (oldcache.exists()) {
      LOGGER.info("Moving cache files to new location");
      File newcache = new File(new_state_dir, "cache");
      if (!oldcache.renameTo(newcache)) {
        throw new IOException("Could not move " + oldcache.getAbsolutePath() + " to " + newcache.getAbsolutePath());
      }
    }

    File oldindex = new File(web_inf_dir, "index");
    if (oldindex.exists()) {
      LOGGER.info("Moving index files to new location");
      File newindex = new File(new_state_dir, "index");
      if (!oldindex.renameTo(newindex)) {
        throw new IOException("Could not move " + oldindex.getAbsolutePath() + " to " + newindex.getAbsolutePath());
      }
    }

    // Move templates
    File config_dir = new File(web_inf_dir, "config");
    File new_template_dir = new File(config_dir,"template");

    LOGGER.info("Moving template files to new location");

    File old_template_dir = new File(web_inf_dir, "template");
    // listFiles is null when WEB-INF/template is missing, in which case no templates are moved and
    // the later woconfig and publisher moves still run.
    File[] olddirs = old_template_dir.listFiles();
    if (olddirs == null) olddirs = new File[0];
    for (File olddir : olddirs) {

      // Skip "default" folder and files
      if ("default".equals(olddir.getName()) || olddir.getName().startsWith("default.")) continue;

      // Loose files directly under the old template folder are not moved, only reported.
      if (!olddir.isDirectory()) {
        LOGGER.warn("Non-standard file may need to moved manually " + olddir.getAbsolutePath());
        continue;
      }

      LOGGER.info("Moving directory "+olddir.getAbsolutePath());
      File newdir = new File(new_template_dir, olddir.getName());
      File[] oldfiles = olddir.listFiles();
      if (oldfiles != null) {
        for (File oldfile : oldfiles) {
          // Only the first-level names under each project are lowercased, so template/Proj/PSML
          // goes to config/template/Proj/psml.
          moveTemplateFiles(oldfile, new File(newdir, oldfile.getName().toLowerCase()));
        }
      }
      // delete succeeds only on an empty folder, and moveTemplateFiles deletes each subfolder it
      // empties, so a failure here means something was left behind.
      if (!olddir.delete())
        throw new IOException("Could not remove "+olddir.getAbsolutePath());
    }

    LOGGER.info("Moving woconfig files to new location");

    // woconfig sits in the webapp root, beside WEB-INF.
    File old_woconfig_dir = new File(Settings.getContextPath()+"woconfig");

    if (old_woconfig_dir.exists() && old_woconfig_dir.isDirectory()) {

      olddirs = old_woconfig_dir.listFiles();

      // Each subfolder of woconfig is treated as a project whose name is kept in the new path.
      for (File olddir : olddirs) {

        if (olddir.isDirectory()) {

          LOGGER.info("Moving directory " + olddir.getAbsolutePath());

          String project = olddir.getName();
          File orgdir;
          File newdir;

          // Process organization folder
          orgdir = new File(olddir, "organization");
          if (orgdir.exists() && orgdir.isDirectory()) {
            // For example, woconfig/proj/organization/x.xsl ends up at
            // config/template/proj/organization/style/x.xsl.
            newdir = new File(new_template_dir, project +File.separator+"organization"+File.separator+"style");
            moveTemplateFiles(orgdir, newdir);
          }

          // Process psml folder
          File psmldir = new File(olddir, "psml");
          if (psmldir.exists() && psmldir.isDirectory()) {

            File[] typedirs = psmldir.listFiles();
            for (File typedir : typedirs) {

              if (typedir.isDirectory()) {
                // Process documenttype folder
                String type = typedir.getName();
                // Each document type folder under psml gets its own style folder, for example
                // psml/ref/a.xsl goes to proj/psml/ref/style/a.xsl.
                newdir = new File(new_template_dir, project + File.separator + "psml" + File.separator + type + File.separator + "style");
                moveTemplateFiles(typedir, newdir);

              } else {
                LOGGER.warn("Non-standard file may need to moved manually " + typedir.getAbsolutePath());
              }
            }
          }

          // Check if anything is left over in the folder
          File[] subdirs = olddir.listFiles();
          for (File file : subdirs) {

            if (!file.isDirectory()
                    || (!(".history".equals(file.getName())) && !("organization".equals(file.getName())) && !("psml".equals(file.getName())))) {

              LOGGER.warn("Non-standard "+(file.isDirectory() ? "folder" : "file")+" may need to moved manually " + file.getAbsolutePath());
            }
          }
        }
      }
    }

    LOGGER.info("Moving publish template files to new location");

    // The publisher webapp is expected as a sibling folder of this webapp, reached through "..".
    File old_publish_dir = new File(Settings.getContextPath()+".."+
            File.separator + "ps-publisher"+
            File.separator + "WEB-INF"+
            File.separator + "template");

    if (old_publish_dir.exists() && old_publish_dir.isDirectory()) {

      olddirs = old_publish_dir.listFiles();
      for (File olddir : olddirs) {

        // Skip "default" folder
        if (!"default".equals(olddir.getName())) {

          // Names are not lowercased here, and files land in the same project folders as above, so
          // clashes are handled by moveTemplateFiles.
          moveTemplateFiles(olddir, new File(new_template_dir, olddir.getName()));
        }
      }
    }
  }

  /**
   * Moves all template files in a folder and it's sub-folders to the new folder
   */
  private static void moveTemplateFiles(File oldfile, File newfile) throws IOException {

    // A plain file is moved. A directory is recreated at the destination, filled recursively, and
    // then its source is deleted.
    if (!oldfile.isDirectory()) {

      // Make sure all dirs exist
      if (!newfile.getParentFile().exists() && !newfile.getParentFile().mkdirs()) throw new IOException("Could not create " + newfile.getParentFile().getAbsolutePath());

      // When the destination is free, the file is renamed directly.
      if (!newfile.exists()) {
        if (!oldfile.renameTo(newfile)) throw new IOException("Could not move " + oldfile.getAbsolutePath() + " to " + newfile.getAbsolutePath());
      } else {
        // Rename the file
        String[] filename = URIRule.getFilename(newfile.getName());
        // On a clash, the file name is split by URIRule.getFilename and "-2" is placed between the
        // two parts.
        File newfile2 = new File(newfile.getParentFile(), filename[0]+"-2"+filename[1]);
        // Only this one alternate name is tried; if it is also taken, the whole migration stops
        // with an IOException.
        if (newfile2.exists()) throw new IOException("Could not move "+oldfile.getAbsolutePath() + " as it would clash with " + newfile2.getAbsolutePath());
        if (!oldfile.renameTo(newfile2)) throw new IOException("Could not move " + oldfile.getAbsolutePath() + " to " + newfile2.getAbsolutePath());

        LOGGER.warn("Renamed " + oldfile.getAbsolutePath() + " to " + newfile2.getAbsolutePath() + " as that file already exists in new location.");
      }

    } else {

      // Recursion is depth-first, so the source folder is deleted only after all its children have
      // moved.
      LOGGER.info("Moving directory " + oldfile.getAbsolutePath());

      // Make sure all dirs exist
      if (!newfile.exists() && !newfile.mkdirs()) throw new IOException("Could not create " + newfile.getAbsolutePath());

      File[] files = oldfile.listFiles();
      for (File file : files) {
        String name = file.getName();

        // In the .history directory, all file names are lowercased
        if (".history".equals(newfile.getName()))
          name = name.toLowerCase();

        // Special case of the psml/export directory
        if (newfile.getAbsolutePath().endsWith(EXPORT_CONFIG_PATH) && ("pdf-export-config.xml".equals(name)
                                                                    || "word-export-config.xml".equals(name)
                                                                    || "word-export-template.docx".equals(name))
        // Special case of the docx/upload directory
                ||  newfile.getAbsolutePath().endsWith(UPLOAD_CONFIG_PATH) && "word-import-config.xml".equals(name)) {
          // For the three export files, or the import config, a copy is also placed one level up,
          // in the parent of the destination. The exists check looks in the source parent folder,
          // and copy failures are only logged. The file itself is still moved into the export or
          // upload folder below.
          try {
            if (!new File(oldfile.getParentFile(), name).exists())
              Files.copy(file, new File(newfile.getParentFile(), name), new CopyOption[0]);
            else
              LOGGER.warn("Could not copy "+file.getAbsolutePath() + " to " + newfile.getParentFile().getAbsolutePath() + " because that file already exists.");
          } catch (Exception ex) {
            LOGGER.warn("Could not copy " + file.getAbsolutePath() + " to " + newfile.getParentFile().getAbsolutePath() + " because: " + ex.getMessage());
          }
        }

        // The name passed on is the lowercased one inside .history, so the moved file takes that
        // name.
        moveTemplateFiles(file, new File(newfile, name));
      }

      // Remove old dir
      if (!oldfile.delete()) throw new IOException("Could not remove " + oldfile.getAbsolutePath());
    }
  }
}
