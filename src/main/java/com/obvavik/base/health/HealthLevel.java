package com.obvavik.base.health;

/**
 * How far a health check goes: the configuration only, a call that looks the service up, or a real
 * use of it.
 */
public enum HealthLevel {
  /** The configuration only, nothing is called. */
  BASIC,
  /** The service is reached and what is configured is looked up. */
  STANDARD,
  /** The service is used as the program uses it. */
  DEEP
}
