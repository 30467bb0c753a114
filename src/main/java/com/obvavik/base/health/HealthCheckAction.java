package com.obvavik.base.health;

import java.util.Set;

/**
 * A health check of one part of the program, run by {@link HealthCheckHelper}.
 */
public interface HealthCheckAction {

  /**
   * @return The id of the check, unique among the checks run together.
   */
  String id();

  /**
   * @return The category, e.g. "ai".
   */
  String category();

  /**
   * @return What is checked, e.g. "provider:openai".
   */
  String target();

  /**
   * @return The ids of the checks that must pass before this one runs.
   */
  default Set<String> dependencies() {
    // With no dependencies, the helper runs the check straight away.
    return Set.of();
  }

  /**
   * @param level How far to go.
   * @return The result.
   */
  HealthCheck execute(HealthLevel level);

  /**
   * @param level   The level reached.
   * @param message What was found.
   * @return A result that passes.
   */
  default HealthCheck pass(HealthLevel level, String message) {
    // These helpers fill in id, category and target from this action, so every result names the
    // check that made it.
    return new HealthCheck(id(), category(), target(), level, HealthCheck.Status.PASS, message);
  }

  /**
   * @param level   The level reached.
   * @param message What to look at.
   * @return A result that passes with a warning.
   */
  default HealthCheck warn(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthCheck.Status.WARN, message);
  }

  /**
   * @param level   The level reached.
   * @param message What does not work.
   * @return A result that fails.
   */
  default HealthCheck fail(HealthLevel level, String message) {
    return new HealthCheck(id(), category(), target(), level, HealthCheck.Status.FAIL, message);
  }

  /**
   * @param level   The level reached.
   * @param message Why it could not be told.
   * @return A result that neither passes nor fails.
   */
  default HealthCheck unknown(HealthLevel level, String message) {
    // UNKNOWN is not a success, so checks depending on this one are failed without being run.
    return new HealthCheck(id(), category(), target(), level, HealthCheck.Status.UNKNOWN, message);
  }

}
