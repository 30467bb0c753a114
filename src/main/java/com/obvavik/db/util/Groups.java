package com.obvavik.db.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.obvavik.db.model.Group;

/**
 * Groups.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param groups the groups
   * @return their names, in the same order
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    // Presized to the group count; a null group in the collection throws.
    List<String> names = new ArrayList<>(groups.size());
    for (Group group : groups) names.add(group.getName());
    return names;
  }
}
