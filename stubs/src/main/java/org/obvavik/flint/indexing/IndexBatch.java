// Small replacement of an outside library (flint), written from its callers.
package org.obvavik.flint.indexing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A batch of indexing jobs queued together, counted so that its end can be told: its name is
 * usually "[group id]/[group name]/[what it is for]".
 */
public final class IndexBatch {

  private final String name;

  private final AtomicInteger total = new AtomicInteger();

  private final AtomicInteger current = new AtomicInteger();

  private volatile boolean computed;

  /**
   * A batch whose number of jobs is still to be counted with {@link #increaseTotal(int)} and
   * {@link #setComputed()}.
   *
   * @param name The name of the batch.
   */
  public IndexBatch(String name) {
    this.name = name;
  }

  /**
   * A batch whose number of jobs is known.
   *
   * @param name  The name of the batch.
   * @param total The number of jobs.
   */
  public IndexBatch(String name, int total) {
    this.name = name;
    this.total.set(total);
    this.computed = true;
  }

  /**
   * @param count The number of jobs added to the batch.
   */
  public void increaseTotal(int count) {
    this.total.addAndGet(count);
  }

  /**
   * Marks the total as final.
   */
  public void setComputed() {
    this.computed = true;
  }

  /**
   * Counts one more job done.
   *
   * @return Whether the batch is now complete.
   */
  public boolean increaseCurrent() {
    return this.current.incrementAndGet() >= this.total.get() && this.computed;
  }

  /**
   * @return Whether all the jobs of the batch are done.
   */
  public boolean isFinished() {
    return this.computed && this.current.get() >= this.total.get();
  }

  @Override
  public String toString() {
    return this.name + " (" + this.current.get() + "/" + this.total.get() + ")";
  }

}
