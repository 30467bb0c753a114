/*
 * Finds prompt templates for a group or a document by a checked prompt id, looks for XML prompt
 * files in the template folders, and falls back to two built-in templates when no file matches.
 * Parsed templates go into one shared, bounded cache keyed by canonical path, modification time
 * and size, so an edited file is parsed again on its next lookup while unchanged files are reused.
 * For a URI the folders are searched in a fixed order: the style folder (PSML only), then the
 * folder for the file extension, then the generic ai/prompt folder. Listing walks the same folders
 * in the project template and then in the global template, and the first file with a given name
 * wins.
 */
package com.obvavik.ai.core;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.ai.prompt.PromptTemplate;
import com.obvavik.ai.prompt.RetrievalMode;
import com.obvavik.ai.prompt.XmlFormat;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ReturnOfCollectionOrArrayField")
public final class Prompts {


  private static final Logger LOGGER = LoggerFactory.getLogger(Prompts.class);

  /**
   * Because the key holds the modification time in nanoseconds and the size, an edited or replaced
   * file gets a new key; the old entry is no longer hit and is left for the size bound to evict.
   */
  private record PromptFileKey(String path, long lastModified, long length) {
    private static PromptFileKey from(File file) throws IOException {
      // The canonical path lets different path spellings of one file share an entry; an
      // IOException here, for example when the file is gone, goes to the caller.
      return new PromptFileKey(file.getCanonicalPath(), Files.getLastModifiedTime(file.toPath()).to(TimeUnit.NANOSECONDS), Files.size(file.toPath()));
    }
  }

  /**
   * Shared by all groups and bounded to 256 entries, so it is keyed by full file path rather than
   * by prompt id.
   */
  private static final Cache<PromptFileKey, PromptTemplate> PROMPT_TEMPLATE_CACHE = Caffeine.newBuilder().maximumSize(256).build();

  public static final PromptTemplate BUILTIN_DEFAULT = PromptTemplate.builder()
      .setId("default")
      .setTitle("Default assistant")
      .setSystem("""
      You are an AI assistant helping users write quality documents.
      When the question is about ObvaVik, you should prioritise content sourced from https://dev.obvavik.com
      or https://user.obvavik.com""")
      .setUser("{{ question }}")
      .build();

  public static final PromptTemplate BUILTIN_HELP = PromptTemplate.builder()
      .setId("help")
      .setTitle("Help assistant")
      .setSystem("""
      Answer the question based strictly on the following documents.
      You don't need to provide any additional context or specify that your answer is related to any of the documents.
      Keep your tone friendly and positive.""")
      .setUser("{{ question }}")
      .setRetrieval(RetrievalMode.HELP)
      .build();

  /**
   * Unchecked wrapper that lets the checked parse exceptions leave the cache loader lambda;
   * parsePromptTemplate unwraps it again.
   */
  private static final class PromptTemplateCacheException extends RuntimeException {
    private PromptTemplateCacheException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Only "default" and "help" are known, and any other id gives null; switching on a null string
   * would throw NullPointerException, so callers check for null first.
   */
  public static @Nullable PromptTemplate getBuiltinTemplate(String id) {
    return switch (id) {
      case "default" -> BUILTIN_DEFAULT;
      case "help" -> BUILTIN_HELP;
      default -> null;
    };
  }

  /**
   * Null counts as valid here, which is why callers also test for null. Java's \w matches ASCII
   * letters, digits and underscore, 1 to 63 of them: "report_v2" passes, while "a-b" or "../x"
   * fails, so an id cannot add path segments to a file lookup.
   */
  public static boolean isValidPromptId(@Nullable String promptId) {
    return promptId == null || promptId.matches("^\\w{1,63}$");
  }

  /**
   * A file in the group's owner directory wins over a built-in template with the same id; a file
   * that fails to parse gives null, with no fallback to the built-in.
   */
  public static @Nullable PromptTemplate getPromptTemplate(@Nullable String promptId, Group group) {
    if (promptId != null && isValidPromptId(promptId)) {
      final TemplateFiles resources = new TemplateFiles(group.getOwnerDirectory());
      final File promptFile = resources.findFile("ai"+File.separator+"prompt"+File.separator+promptId+".xml");
      if (promptFile != null) {
        try {
          return parsePromptTemplate(promptFile);
        } catch (IOException | ParseException ex) {
          LOGGER.error("Unable to parse prompt file", ex);
          // we are not handling that case here, something is wrong with the file
          return null;
        }
      } else {
        return getBuiltinTemplate(promptId);
      }
    } else {
      return null;
    }

  }

  /**
   * A file that fails to parse gives null; the built-in template is used only when no file is
   * found and the id is valid.
   */
  public static @Nullable PromptTemplate getPromptTemplate(@Nullable String promptId, URI uri, Group group) {
    final File file = getPromptFile(promptId, uri, group);
    if (file != null) {
      try {
        return parsePromptTemplate(file);
      } catch (IOException | ParseException ex) {
        LOGGER.error("Unable to parse prompt file", ex);
        // we are not handling that case here, something is wrong with the file
        return null;
      }
    } else if (promptId != null && isValidPromptId(promptId)) {
      return getBuiltinTemplate(promptId);
    } else {
      return null;
    }
  }

  /**
   * The first match wins. For id "summary", a PSML URI with style "report" and extension x, the
   * search is psml/report/prompt/summary.xml, then document/x/prompt/summary.xml, then
   * ai/prompt/summary.xml.
   */
  public static @Nullable File getPromptFile(@Nullable String promptId, URI uri, Group group) {
    if (promptId != null && isValidPromptId(promptId)) {
      final String template = GroupRule.getTemplate(group);

      String type = URIRule.getStyleConfig(uri);
      if (type == null) {
        type = "default";
      }

      final String extension = URIRule.getFileExtension(uri);

      final TemplateFiles projectFiles = new TemplateFiles(template);
      // The style folder is searched only for PSML documents.
      if (URIRule.isPSML(uri)) {
        File file = projectFiles.findFile("psml/"+type+"/prompt/"+promptId+".xml");
        if (file != null)
          return file;
      }
      File file = projectFiles.findFile("document/"+extension+"/prompt/"+promptId+".xml");
      if (file != null)
        return file;

      file =projectFiles.findFile("ai/prompt/"+promptId+".xml");
      return file;

    } else {
      return null;
    }
  }

  /**
   * A file that fails to parse is logged and skipped, so the list can be shorter than the file
   * list. An id that does not match the file name only causes a warning, and the template is still
   * added.
   */
  public static List<PromptTemplate> listPromptTemplates(URI uri, Group group) {
    final ArrayList<PromptTemplate> prompts = new ArrayList<>();
    final List<File> files = listPromptFiles(uri, group);
    for (final File f : files) {
      try {
        final PromptTemplate template = parsePromptTemplate(f);
        if (!f.getName().equals(template.getId()+".xml")) {
          LOGGER.warn("Prompt ID `{}` does not file name: {}", template.getId(), f.getName());
        }
        prompts.add(template);
      } catch (IOException | ParseException ex) {
        LOGGER.error("Unable to parse prompt file", ex);
      }
    }
    return prompts;
  }

  /**
   * The cache runs the loader only on a miss; when the loader throws, nothing is stored, and the
   * wrapped cause is thrown again as its original checked type.
   */
  private static PromptTemplate parsePromptTemplate(File file) throws IOException, ParseException {
    final PromptFileKey key = PromptFileKey.from(file);
    try {
      return PROMPT_TEMPLATE_CACHE.get(key, k -> {
        try {
          return XmlFormat.parse(file);
        } catch (IOException | ParseException ex) {
          throw new PromptTemplateCacheException(ex);
        }
      });
    } catch (PromptTemplateCacheException ex) {
      final Throwable cause = ex.getCause();
      if (cause instanceof IOException io)
        throw io;
      if (cause instanceof ParseException parse)
        throw parse;

      throw ex;
    }
  }

  /**
   * Folders and external URIs always get an empty list. The project folders come before the global
   * ones, so a project file shadows a global file with the same name.
   */
  public static List<File> listPromptFiles(URI uri, Group group) {
    if (URIRule.isFolder(uri) || URIs.isExternal(uri)) {
      // For folders and external URIs, we don't support Prompts
      return List.of();
    }

    final List<File> prompts = new ArrayList<>();
    final Set<String> names = new HashSet<>();

    final String template = GroupRule.getTemplate(group);

    String type = URIRule.getStyleConfig(uri);
    if (type == null) {
      type = "default";
    }

    final String extension = URIRule.getFileExtension(uri);

    final TemplateFiles projectFiles = new TemplateFiles(template);
    if (URIRule.isPSML(uri))
      collect(projectFiles.getFile("psml/" + type + "/prompt"), prompts, names);
    collect(projectFiles.getFile("document/" + extension + "/prompt"), prompts, names);
    collect(projectFiles.getFile("ai/prompt"), prompts, names);

    // With no global template set, only project files are listed.
    final String globalTemplate = GlobalSettings.getGlobalTemplate();
    if (globalTemplate != null) {
      final TemplateFiles globalFiles = new TemplateFiles(globalTemplate);
      if (URIRule.isPSML(uri))
        collect(globalFiles.getFile("psml/" + type + "/prompt"), prompts, names);
      collect(globalFiles.getFile("document/" + extension + "/prompt"), prompts, names);
      collect(globalFiles.getFile("ai/prompt"), prompts, names);
    }

    return prompts;
  }

  /**
   * A missing or non-directory folder is ignored, and a null result from listFiles, which happens
   * on an I/O error, adds nothing. The names set is shared across calls, so "summary.xml" from a
   * later folder is skipped.
   */
  private static void collect(@Nullable File dir, List<File> prompts, Set<String> names) {
    if (dir != null && dir.exists() && dir.isDirectory()) {
      // Dropping the last 4 characters removes ".xml"; a file named just ".xml" has an empty base
      // name and fails the 1-to-63 check.
      final File[] files = dir.listFiles((d, name) -> name.endsWith(".xml") && isValidPromptId(name.substring(0, name.length() - 4)));
      if (files != null) {
        for (final File f : files) {
          if (!names.contains(f.getName())) {
            prompts.add(f);
            names.add(f.getName());
          }
        }
      }
    }
  }

  private Prompts() {}

}
