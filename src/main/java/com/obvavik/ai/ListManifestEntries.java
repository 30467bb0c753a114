/*
 * Serves an admin-only, paged listing of the embedding manifest. Request parameters are turned
 * into a ManifestFilter, and every entry from the runtime's manifest store is tested against it.
 * The matches are sorted by document key, and the requested page is cut from that sorted list. A
 * bad status, group or date value becomes a bad-request error before any entry is read, and a
 * failed group lookup becomes a server error. The response echoes the active filter, the page
 * settings, the size of this page and the total number of matches.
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
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lists manifest entries recorded by the embedding pipeline.
 *
 * <p>Entries can be filtered by status, group, last modified and updated date, and are
 * returned sorted by document key, one page at a time.
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListManifestEntries implements Generator, SingleCheck {

  // Pages are numbered from 1, so the default page starts at offset zero.
  private static final int DEFAULT_PAGE = 1;

  private static final int DEFAULT_PAGE_SIZE = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ManifestFilter filter;
    // The filter is parsed first, so a rejected parameter stops the request before the manifest
    // store is touched. Bad values surface as IllegalArgumentException, and QueryFailedException
    // comes only from the group lookup.
    try {
      filter = filter(req);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }

    // A missing, zero or negative value falls back to the default, so page=0 behaves like page=1.
    int page = positiveParameter(req, StandardParameters.page, DEFAULT_PAGE);
    int pageSize = positiveParameter(req, StandardParameters.pagesize, DEFAULT_PAGE_SIZE);
    // Example: page 3 with a page size of 50 skips the first 100 sorted matches.
    int offset = offset(page, pageSize);

    ManifestStore manifest = EmbeddingRuntime.getInstance().manifestStore();
    // The whole manifest is filtered and sorted in memory before paging, which lets total count
    // every match and gives each page a fixed order by document key.
    List<ManifestEntry> matches = manifest.listAllEntries().stream()
        .filter(filter::matches)
        .sorted(Comparator.comparing(ManifestEntry::docKey))
        .toList();

    // An offset past the end gives an empty page, while total still reports all matches.
    List<ManifestEntry> entries = matches.stream()
        .skip(offset)
        .limit(pageSize)
        .toList();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("manifest");
    printFilter(out, filter);
    out.field("page", page);
    out.field("pagesize", pageSize);
    out.field("count", entries.size());
    out.field("total", matches.size());
    out.startCollection("entries");
    for (ManifestEntry entry : entries) {
      entry.print(out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Each of the four filter values is null when its parameter is absent.
  private static ManifestFilter filter(GeneratorRequest req) throws QueryFailedException {
    String statusRaw = req.getParameter(StandardParameters.status, "");
    ManifestStore.State status = matchStatus(statusRaw);
    // An empty status is allowed and leaves status null. A non-empty status that names no state is
    // rejected rather than ignored.
    if (status == null && !statusRaw.isEmpty())
      throw new IllegalArgumentException("Invalid status parameter");
    Long groupId = groupId(req);
    LocalDateTime lastModified = datetimeParameter(req, StandardParameters.lastmodified);
    LocalDateTime updated = datetimeParameter(req, "updated");
    return new ManifestFilter(status, groupId, lastModified, updated);
  }

  // The input is upper-cased before lookup, so any letter case is accepted. Both an empty string
  // and an unknown name return null, which is why the caller checks the raw text to tell them
  // apart.
  private static ManifestStore.@Nullable State matchStatus(String status) {
    if (status.isEmpty()) return null;
    try {
      return ManifestStore.State.of(status.toUpperCase());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  private static @Nullable Long groupId(GeneratorRequest req) throws QueryFailedException {
    String group = req.getParameter(StandardParameters.group);
    if (group == null || group.isEmpty())
      return null;
    // "-1" and "-help" both map to group ID -1 without a database lookup. Any other name must
    // resolve through GroupRule, or the request is rejected.
    if ("-1".equals(group) || "-help".equals(group))
      return -1L;
    Group match = GroupRule.getGroup(req.getDatabase(), group);
    if (match == null)
      throw new IllegalArgumentException("Invalid group parameter");
    return match.getId();
  }

  private static @Nullable LocalDateTime datetimeParameter(GeneratorRequest req, StandardParameters name) {
    return datetimeParameter(req, name.toString());
  }

  private static @Nullable LocalDateTime datetimeParameter(GeneratorRequest req, String name) {
    String value = req.getParameter(name);
    if (value == null || value.isEmpty())
      return null;
    return parseDateTime(name, value);
  }

  // Three ISO-8601 forms are tried in turn. A local date-time without an offset is kept as is, one
  // with an offset is shifted to UTC, and an instant is converted at UTC. Only when all three fail
  // is the parameter rejected, with its name in the message.
  private static LocalDateTime parseDateTime(String name, String value) {
    try {
      return LocalDateTime.parse(value);
    } catch (DateTimeParseException ex) {
      try {
        return OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
      } catch (DateTimeParseException ex2) {
        try {
          return LocalDateTime.ofInstant(Instant.parse(value), ZoneOffset.UTC);
        } catch (DateTimeParseException ex3) {
          throw new IllegalArgumentException("Invalid " + name + " parameter");
        }
      }
    }
  }

  private static int positiveParameter(GeneratorRequest req, StandardParameters name, int defaultValue) {
    // The value is held as a long so that anything beyond int range is clamped to
    // Integer.MAX_VALUE instead of wrapping.
    long value = req.getParameter(name, defaultValue);
    if (value < 1)
      return defaultValue;
    return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
  }

  private static int offset(int page, int pageSize) {
    // The multiplication is done in long so that a large page times a large page size cannot
    // overflow before the clamp. Example: page 3 of size 1000 gives an offset of 2000.
    long offset = (long) (page - 1) * pageSize;
    return offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) offset;
  }

  // Only the filter fields that were set are written. Status is printed in lower case and dates in
  // the ISO text of LocalDateTime.toString.
  private static void printFilter(UniversalPrinter out, ManifestFilter filter) {
    if (filter.status() != null)
      out.field("status", filter.status().name().toLowerCase());
    if (filter.groupId() != null)
      out.field("group-id", filter.groupId().longValue());
    if (filter.lastModifiedSince() != null)
      out.field("last-modified-since", filter.lastModifiedSince().toString());
    if (filter.updatedSince() != null)
      out.field("updated-since", filter.updatedSince().toString());
  }
}
