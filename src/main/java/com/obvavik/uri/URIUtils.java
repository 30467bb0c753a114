package com.obvavik.uri;

import java.util.regex.Pattern;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.util.Labels;

/**
 * Checks of the values given for URIs and their workflows: labels, status and priority.
 *
 * <p>Each check accepts a missing value; a wrong one sets a bad request error on the response,
 * when there is one, and gives <code>false</code>.
 */
public final class URIUtils {

  /** A label: letters, digits, spaces, '_', '-', '.' and ':'. */
  private static final Pattern LABEL = Pattern.compile("[\\p{L}\\p{N} _\\-.:]{1,100}");

  /** A workflow status or priority (empty for none): letters, digits, spaces, '_' and '-'. */
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N} _\\-]{0,250}");

  private URIUtils() {
  }

  /**
   * @param res    The response for the error, may be <code>null</code>
   * @param labels Labels separated by commas, may be <code>null</code>
   * @return Whether each label is valid
   */
  public static boolean checkLabels(GeneratorResponse res, String labels) {
    // Each label must be 1 to 100 characters from the allowed set, so an empty label fails.
    for (String label : Labels.toArray(labels)) {
      if (!LABEL.matcher(label).matches()) return error(res, "Invalid label: " + label);
    }
    return true;
  }

  /**
   * @param res    The response for the error, may be <code>null</code>
   * @param status A workflow status, may be <code>null</code>
   * @return Whether the status is valid
   */
  public static boolean checkStatus(GeneratorResponse res, String status) {
    // null passes, and so does an empty string, which WORD matches with zero characters. More than
    // 250 characters fails.
    return status == null || WORD.matcher(status).matches() || error(res, "Invalid status: " + status);
  }

  /**
   * @param res      The response for the error, may be <code>null</code>
   * @param priority A workflow priority, may be <code>null</code>
   * @return Whether the priority is valid
   */
  public static boolean checkPriority(GeneratorResponse res, String priority) {
    return priority == null || WORD.matcher(priority).matches() || error(res, "Invalid priority: " + priority);
  }

  private static boolean error(GeneratorResponse res, String message) {
    // With no response, the check only gives false.
    if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, message);
    return false;
  }

}
