package com.obvavik.utils;

import java.io.File;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/**
 * The temporary folders of members (reports, validation results) under the documents folder:
 * "temp/[member id]/[group]" for a member, "temp/[name]/[group]" for a shared one.
 */
public final class MemberTempFiles {

  private MemberTempFiles() {
  }

  /**
   * @return The member's temporary folder for the group, created if needed
   */
  public static File getTempFolder(Member member, Group group) {
    return getTempFolder(member.getId(), group.getName());
  }

  /**
   * @return The temporary folder of the member with this ID for the group, created if needed
   */
  public static File getTempFolder(Long memberId, String group) {
    return getTempFolder(String.valueOf(memberId), group);
  }

  /**
   * @param folder The folder under "temp" (a member ID or a shared name such as "shared/validation")
   * @param group  The group name
   * @return The folder, created if needed
   */
  public static File getTempFolder(String folder, String group) {
    // The folder may hold slashes: "shared/validation" with group "g" gives
    // temp/shared/validation/g under the documents folder.
    File dir = new File(new File(Settings.getDocumentPath(), "temp"), folder + '/' + group);
    // The mkdirs result is not checked; it is false for an existing folder too, and the File is
    // returned either way.
    dir.mkdirs();
    return dir;
  }

}
