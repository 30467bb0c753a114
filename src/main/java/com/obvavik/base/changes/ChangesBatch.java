package com.obvavik.base.changes;

/**
 * A batch of changes: changes made together by one action or process, reported to the listeners
 * between {@link ChangesManager#startBatch} and {@link ChangesManager#completeBatch}.
 */
public final class ChangesBatch {

  /** What the changes in the batch are for. */
  private final String name;

  /**
   * @param name What the changes in the batch are for (e.g. "Create project acme")
   */
  public ChangesBatch(String name) {
    this.name = name;
  }

  /**
   * The name is what the manager logs when a batch starts and when it completes.
   */
  @Override
  public String toString() {
    return this.name;
  }

}
