package com.obvavik.base.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs health checks in the order registered, one check per id, each after the checks it depends
 * on: a check whose dependency did not pass is not run and fails with that reason.
 */
public final class HealthCheckHelper {

  private final Map<String, HealthCheckAction> checks = new LinkedHashMap<>();

  /**
   * Registers a check; a check with the id of one already registered is ignored.
   *
   * @param check The check.
   */
  public void register(HealthCheckAction check) {
    this.checks.putIfAbsent(check.id(), check);
  }

  /**
   * @param level How far each check goes.
   * @return The results, in the order registered.
   */
  public List<HealthCheck> execute(HealthLevel level) {
    // Results are kept by id for one call only. A check that several others depend on runs once
    // per call.
    Map<String, HealthCheck> results = new HashMap<>();
    List<HealthCheck> list = new ArrayList<>();
    for (HealthCheckAction check : this.checks.values()) {
      // Each check registered starts with a fresh dependency path.
      list.add(run(check, level, results, new ArrayList<>()));
    }
    return list;
  }

  private HealthCheck run(HealthCheckAction check, HealthLevel level, Map<String, HealthCheck> results, List<String> path) {
    HealthCheck done = results.get(check.id());
    if (done != null) return done;
    path.add(check.id());
    HealthCheck result = null;
    for (String id : check.dependencies()) {
      HealthCheckAction dependency = this.checks.get(id);
      // Unregistered dependency ids are skipped. A dependency already on the path is a cycle and
      // is also skipped, so recursion always ends.
      if (dependency == null || path.contains(id)) continue;
      HealthCheck d = run(dependency, level, results, path);
      if (!d.isSuccessful()) {
        // The first failed dependency stops the others, and the check is reported at BASIC because
        // it did nothing.
        result = check.fail(HealthLevel.BASIC, "Not checked: " + id + " failed");
        break;
      }
    }
    if (result == null) {
      try {
        result = check.execute(level);
      } catch (RuntimeException ex) {
        result = check.fail(level, "Check failed: " + ex.getMessage());
      }
    }
    // The path holds only the chain currently being run, so a check reached again by another route
    // is not taken for a cycle.
    path.remove(check.id());
    results.put(check.id(), result);
    return result;
  }

}
