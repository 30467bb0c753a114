package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * Shared eligibility rules for group and URI embedding.
 */
public final class EmbeddingEligibility {

  private EmbeddingEligibility() {
  }

  /**
   * @param group the group to check; not {@code null}
   *
   * @return {@code true} if embeddable content is expected to be found in the group
   */
  public static boolean isEmbeddable(Group group) {
    // A group must be neither admin, public nor a project, and must be included by the project
    // config.
    return !GroupRule.isAdminGroup(group.getName())
        && !GroupRule.isPublicGroup(group.getName())
        && !GroupRule.isProject(group)
        && AIConfig.getInstance().getProjects().includes(group.getName());
  }

  /**
   * Check whether the given URI should be ignored.
   *
   * @param uri the URI to check; may be {@code null}
   * @param db  database connection
   *
   * @return <code>true</code> if the URI should be ignored
   *
   * @throws QueryFailedException if unable to retrieve the group from the database
   * @throws IOException          if unable to read the group properties
   */
  public static boolean shouldIgnoreURI(@Nullable URI uri, Database db) throws QueryFailedException, IOException {
    // A missing URI or one without a default group is always ignored.
    if (uri == null) return true;
    Group defaultGroup = URIRule.getDefaultGroupForURI(uri);
    if (defaultGroup == null) return true;
    Properties props = GroupProperties.get(db, defaultGroup);
    String ignoreFolders = (String) props.get("indexIgnoreFolders");
    // The property is split on a comma followed by an optional space, e.g. "drafts, tmp" gives
    // [drafts, tmp].
    List<String> indexIgnoreFolders = (ignoreFolders != null) ? new ArrayList<>(Arrays.asList(ignoreFolders.split(", ?"))) : new ArrayList<>();
    // The archive folder is always ignored, even with no property set.
    indexIgnoreFolders.add("archive");
    String ps = GlobalSettings.getSitePrefix();
    for (String folder : indexIgnoreFolders) {
      // Dashes in the group name become path separators, e.g. group "acme-docs" with folder
      // archive gives prefix + "/acme/docs/archive".
      String ignorePath = ps + "/" + defaultGroup.getName().replace('-', '/') + "/" + folder;
      // Matches the folder itself or anything below it, but not a sibling such as archive2.
      if (uri.getPath().equals(ignorePath) || uri.getPath().startsWith(ignorePath + "/")) {
        return true;
      }
    }
    return false;
  }

}
