/*
 * Lists projects as a paged collection, either from all groups on the server or from the groups of
 * the requested member. With "for=server" the database query does the filtering and paging;
 * otherwise the member's group names, all of them or only those they manage with "for=manager",
 * are sorted, loaded one by one and filtered in memory by isGroupVisible. Up to pagesize plus one
 * matches are kept so that an extra one sets "limitreached", but at most pagesize are printed.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Requires(database=true, member=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class FindProjects implements Generator, SingleCheck {

  /**
   * Default maximum number of groups to retrieve per page.
   */
  private static final long DEFAULT_MAX_NB = 1000L;

  /** {@inheritDoc} */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Server-wide listing needs project-creation rights; every other mode only needs the right to
    // view the member.
    if ("server".equals(req.getParameter(StandardParameters.for_))) return new CreateProjectCheck();
    return new ViewMemberCheck(req.getMember());
  }

  /** {@inheritDoc} */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    // Page numbers start at 1; page size and page arrive as longs and are narrowed to int.
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int)req.getParameter(StandardParameters.page, 1L);

    String nameprefix = req.getParameter(StandardParameters.nameprefix);
    String titleprefix = req.getParameter(StandardParameters.titleprefix);
    String forParam = req.getParameter(StandardParameters.for_, "member");
    boolean server  = "server".equals(forParam);
    boolean manager = "manager".equals(forParam);
    // With archived set, only groups named with the "archive-" prefix pass the filter, and the
    // flag is also passed to the user details lookup.
    boolean archived = req.getParameter(StandardParameters.archived, false);

    List<Group> groups;
    if (server) {
      groups = DatabaseQuery.getGroupsByNameTitleprefix(db, page, pagesize, nameprefix, titleprefix, archived, true);
    } else {
      groups = new ArrayList<>();
      UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId(), archived);
      List<String> groupnames = manager ? MemberRule.getManagerGroupnames(userdetails) : MemberRule.getGroupnames(userdetails);
      // Sorting the names gives each page a fixed order across requests.
      Collections.sort(groupnames);

      // i counts only visible groups, so hidden ones take no slot. Example: pagesize 10, page 2
      // gives start 10 and end 21, keeping visible matches 10 to 20, which is eleven; the eleventh
      // marks that another page exists.
      int i = 0;
      int start = pagesize * (page-1);
      int end = pagesize * (page) + 1;
      for (String groupname : groupnames) {
        Group group = DatabaseQuery.getGroupByName(db, groupname);
        if (isGroupVisible(group, nameprefix, titleprefix, archived)) {
          if (i >= start && i < end && group != null) groups.add(group);
          i++;
        }
      }
    }

    // output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("projects");
    // More than pagesize entries means at least one more exists; in server mode this depends on
    // how many rows the query returns.
    if (groups.size() > pagesize) {
      out.field("limitreached", true);
    }

    int nb = 0;
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      // The extra entry is counted but not printed.
      if (nb < pagesize) {
        out.writeGroup(g, true, false, false);
      }
      nb++;
    }
    out.endCollection();

    out.endObject();
    out.flush();
  }

  /**
   * Returns <code>true</code> if the specified group is to be included.
   *
   * @param group The group.
   *
   * @return <code>true</code> if the specified group is to be included.
   */
  private static boolean isGroupVisible(Group group, String nameprefix, String titleprefix, boolean archived) {
    // A null group, from a name with no matching group, is treated as hidden.
    if (group == null) return false;

    String name = group.getName();
    // A missing title compares as empty; titles are lower-cased before matching, while names are
    // matched as stored.
    String title = group.getTitle() == null ? "" : group.getTitle().toLowerCase();

    // "admin" and "public" are never listed. With one prefix given it must match; with both,
    // matching either is enough: nameprefix "ac" and titleprefix "web" accept a group named "acme"
    // titled "Intranet".
    return (!"admin".equals(name) && !"public".equals(name)) &&
        (!archived || name.startsWith("archive-")) &&
        ((nameprefix == null && titleprefix == null) ||
        (titleprefix == null && name.startsWith(nameprefix.toLowerCase())) ||
        (nameprefix == null && title.startsWith(titleprefix.toLowerCase())) ||
        (titleprefix != null && nameprefix != null && (name.startsWith(nameprefix.toLowerCase()) || title.startsWith(titleprefix.toLowerCase()))));
  }

}
