package com.obvavik.db.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Labels, stored on URIs and xlinks as one string, separated by commas.
 */
public final class Labels {

  /**
   * Shared empty result, also used as the type argument of toArray.
   */
  private static final String[] NONE = new String[0];

  private Labels() {
  }

  /**
   * @param labels labels separated by commas, may be <code>null</code>
   * @return the labels, trimmed, without empty ones or repeats
   */
  public static String[] toArray(String labels) {
    // Null gives the shared empty array, never null.
    if (labels == null) return NONE;
    // A LinkedHashSet keeps first-seen order and drops repeats: " a, b,a,," gives ["a", "b"].
    Set<String> set = new LinkedHashSet<>();
    for (String label : labels.split(",")) {
      // Blank entries are skipped before trimming, so " " never becomes an empty label.
      if (!label.isBlank()) set.add(label.trim());
    }
    return set.toArray(NONE);
  }

  /**
   * @param labels the labels, may be <code>null</code>
   * @return the labels separated by commas, <code>null</code> if there are none
   */
  public static String labelsToCommaSeparated(String[] labels) {
    if (labels == null) return null;
    // Joining and re-splitting cleans elements that contain commas or spaces: ["a,b", " a"] gives
    // "a,b".
    String s = String.join(",", toArray(String.join(",", labels)));
    // No labels are stored as null, not as an empty string.
    return s.isEmpty() ? null : s;
  }

  /**
   * @param a labels, may be <code>null</code> for none
   * @param b other labels, may be <code>null</code> for none
   * @return whether they are not the same set of labels
   */
  public static boolean labelsAreDifferent(String[] a, String[] b) {
    // Order-insensitive; null and an empty array compare equal.
    return !set(a).equals(set(b));
  }

  /**
   * @param uri the URI
   * @return its labels
   */
  public static String[] getLabels(URI uri) {
    return toArray(uri.getLabels());
  }

  /**
   * @param uri    the URI
   * @param labels its new labels, <code>null</code> for none
   */
  public static void setLabels(URI uri, String[] labels) {
    uri.setLabels(labelsToCommaSeparated(labels));
  }

  /**
   * @param uri    the URI
   * @param labels the labels to add
   */
  public static void addLabels(URI uri, String[] labels) {
    uri.setLabels(add(uri.getLabels(), labels));
  }

  /**
   * @param uri    the URI
   * @param labels the labels to remove
   */
  public static void removeLabels(URI uri, String[] labels) {
    uri.setLabels(remove(uri.getLabels(), labels));
  }

  /**
   * @param xlink  the xlink
   * @param labels the labels to add
   */
  public static void addLabels(XLink xlink, String[] labels) {
    xlink.setLabels(add(xlink.getLabels(), labels));
  }

  /**
   * @param xlink  the xlink
   * @param labels the labels to remove
   */
  public static void removeLabels(XLink xlink, String[] labels) {
    xlink.setLabels(remove(xlink.getLabels(), labels));
  }

  /**
   * Merges and normalises, keeping current labels first; the result is null when there are none.
   */
  private static String add(String current, String[] labels) {
    Set<String> set = set(toArray(current));
    set.addAll(set(labels));
    return labelsToCommaSeparated(set.toArray(NONE));
  }

  /**
   * Removal matches trimmed labels exactly, so case matters.
   */
  private static String remove(String current, String[] labels) {
    Set<String> set = set(toArray(current));
    set.removeAll(set(labels));
    return labelsToCommaSeparated(set.toArray(NONE));
  }

  private static Set<String> set(String[] labels) {
    // Each element is re-split on commas, so "a,b" counts as two labels.
    return labels == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(toArray(String.join(",", labels))));
  }
}
