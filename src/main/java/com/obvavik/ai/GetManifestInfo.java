/*
 * Serves an admin-only report that counts manifest entries by state, by group id, or by both,
 * under optional filters taken from the request. process first turns the status, group,
 * lastmodified and updated parameters into one ManifestFilter, and sends bad input to BAD_REQUEST
 * and a failed group lookup to SERVER_ERROR. It then reads the fields parameter to pick which
 * facets showFacets prints. Each facet is counted over the same full entry list, but its own
 * dimension is dropped from the filter first. The state counts therefore ignore the status filter,
 * and the group counts ignore the group filter. The output is a "manifest" object that echoes the
 * active filters and then holds "states" and/or "groups" collections.
 */
package com.obvavik.ai;

import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.store.ManifestEntry;
import com.obvavik.ai.embedding.store.ManifestFilter;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetManifestInfo implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ManifestStore manifest = EmbeddingRuntime.getInstance().manifestStore();
    // Absent fields defaults to both facets, and matching is on exact strings, so a value such as
    // "state, group" with a space is rejected.
    String fields = req.getParameter(StandardParameters.fields, "state,group");
    ManifestFilter filter;
    // The filter is parsed before fields is checked, so a request with both a bad filter and a bad
    // fields value reports the filter error.
    try {
      filter = filter(req);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    switch (fields) {
      case "", "state,group", "group,state" -> showFacets(res, manifest, filter, true, true);
      case "state" -> showFacets(res, manifest, filter, true, false);
      case "group" -> showFacets(res, manifest, filter, false, true);
      default -> res.setError(GeneratorStatus.BAD_REQUEST, "Invalid facet parameter");
    }
  }

  private void showFacets(GeneratorResponse res, ManifestStore manifest, ManifestFilter filter, boolean includeStatus, boolean includeGroups) throws IOException {
    // All entries are loaded once and the same list is counted for both facets, with the filtering
    // done in memory.
    List<ManifestEntry> entries = manifest.listAllEntries();
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("manifest");
    printFilter(out, filter);
    if (includeStatus) {
      // With status dropped, a request filtered to one status still gets counts for every state
      // that has matching entries, and each other active filter still applies.
      Map<ManifestStore.State, Long> facetsByStatus = facetsByStatus(entries, statusFacetFilter(filter));
      out.startCollection("states");
      for (Map.Entry<ManifestStore.State, Long> entry : facetsByStatus.entrySet()) {
        out.startObject("state");
        out.field("value", entry.getKey().name().toLowerCase());
        out.field("count", entry.getValue());
        out.endObject();
      }
      out.endCollection();
    }
    if (includeGroups) {
      // Group counts keep the status and date filters but drop the group filter, so every group is
      // listed alongside the selected one.
      Map<Long, Long> facetsByGroup = facetsByGroup(entries, groupFacetFilter(filter));
      out.startCollection("groups");
      for (Map.Entry<Long, Long> entry : facetsByGroup.entrySet()) {
        out.startObject("group");
        out.field("value", entry.getKey());
        out.field("count", entry.getValue());
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
    out.flush();
  }

  // Status is checked before groupId runs, so an invalid status is reported without any database
  // lookup; the date parameters are parsed last.
  private static ManifestFilter filter(GeneratorRequest req) throws QueryFailedException {
    String statusRaw = req.getParameter(StandardParameters.status, "");
    ManifestStore.State status = matchStatus(statusRaw);
    // matchStatus returns null both for an empty value and for an unknown one, so the raw string
    // is what tells "not given" apart from "invalid".
    if (status == null && !statusRaw.isEmpty())
      throw new IllegalArgumentException("Invalid status parameter");
    Long groupId = groupId(req);
    LocalDateTime lastModified = datetimeParameter(req, StandardParameters.lastmodified);
    LocalDateTime updated = datetimeParameter(req, "updated");
    return new ManifestFilter(status, groupId, lastModified, updated);
  }

  // The value is upper-cased before the lookup, so "abc" is looked up as "ABC"; an
  // IllegalArgumentException from State.of becomes null instead of reaching the caller.
  private static ManifestStore.@Nullable State matchStatus(String status) {
    if (status.isEmpty()) return null;
    try {
      return ManifestStore.State.of(status.toUpperCase());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  // "-1" and "-help" map straight to -1 with no lookup. Any other value is resolved through
  // GroupRule, and no match throws IllegalArgumentException. A QueryFailedException passes up to
  // process.
  private static @Nullable Long groupId(GeneratorRequest req) throws QueryFailedException {
    String group = req.getParameter(StandardParameters.group);
    if (group == null || group.isEmpty()) return null;
    if ("-1".equals(group) || "-help".equals(group)) return -1L;
    Group match = GroupRule.getGroup(req.getDatabase(), group);
    if (match == null) throw new IllegalArgumentException("Invalid group parameter");
    return match.getId();
  }

  // Converts the enum parameter to its string name and delegates, so both overloads share the same
  // empty-means-absent handling.
  private static @Nullable LocalDateTime datetimeParameter(GeneratorRequest req, StandardParameters name) {
    return datetimeParameter(req, name.toString());
  }

  private static @Nullable LocalDateTime datetimeParameter(GeneratorRequest req, String name) {
    String value = req.getParameter(name);
    if (value == null || value.isEmpty()) return null;
    return parseDateTime(name, value);
  }

  // Three ISO forms are tried in turn. A plain local date-time is returned unchanged, with no zone
  // conversion. A value with an offset such as +02:00 is moved to UTC, so it ends two hours
  // earlier. An instant is also read as UTC. If all three fail, the message names the parameter,
  // as in "Invalid updated parameter".
  private static LocalDateTime parseDateTime(String name, String value) {
    try {
      return LocalDateTime.parse(value);
    } catch (DateTimeParseException ex) {
      try {
        return OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
      } catch (DateTimeParseException offsetEx) {
        try {
          return LocalDateTime.ofInstant(Instant.parse(value), ZoneOffset.UTC);
        } catch (DateTimeParseException instantEx) {
          throw new IllegalArgumentException("Invalid " + name + " parameter");
        }
      }
    }
  }

  // Copies the filter with status cleared and every other criterion kept, for the state facet.
  private static ManifestFilter statusFacetFilter(ManifestFilter filter) {
    return new ManifestFilter(null, filter.groupId(), filter.lastModifiedSince(), filter.updatedSince());
  }

  // Copies the filter with the group id cleared, for the group facet.
  private static ManifestFilter groupFacetFilter(ManifestFilter filter) {
    return new ManifestFilter(filter.status(), null, filter.lastModifiedSince(), filter.updatedSince());
  }

  // EnumMap iterates in the enum's declaration order, so states come out in a fixed order; states
  // with no matching entry are absent rather than zero.
  private static Map<ManifestStore.State, Long> facetsByStatus(List<ManifestEntry> entries, ManifestFilter filter) {
    EnumMap<ManifestStore.State, Long> out = new EnumMap<>(ManifestStore.State.class);
    for (ManifestEntry entry : entries) {
      if (filter.matches(entry))
        out.merge(entry.state(), 1L, Long::sum);
    }
    return out;
  }

  // Entries with a null group id are never counted, and TreeMap sorts the groups by ascending id.
  private static Map<Long, Long> facetsByGroup(List<ManifestEntry> entries, ManifestFilter filter) {
    Map<Long, Long> out = new TreeMap<>();
    for (ManifestEntry entry : entries) {
      Long groupId = entry.groupId();
      if (groupId != null && filter.matches(entry))
        out.merge(groupId, 1L, Long::sum);
    }
    return out;
  }

  // Only the criteria that were set are written; the dates use LocalDateTime.toString, which gives
  // ISO form.
  private static void printFilter(UniversalPrinter out, ManifestFilter filter) {
    if (filter.status() != null) out.field("status", filter.status().name().toLowerCase());
    if (filter.groupId() != null) out.field("group-id", filter.groupId());
    if (filter.lastModifiedSince() != null) out.field("last-modified-since", filter.lastModifiedSince().toString());
    if (filter.updatedSince() != null) out.field("updated-since", filter.updatedSince().toString());
  }
}
