package com.obvavik.search.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.util.EnumSet;
import java.util.Set;

/**
 * The base of the process threads that index: the types of objects to index, and the progress.
 */
public abstract class IndexingThreadBase extends ProcessThread {

  /** The types of objects indexed. */
  public enum INDEXTYPE {

    /** Documents and external URLs. */
    DOCUMENT,

    /** Comments and tasks. */
    COMMENT
  }

  /**
   * Adding the same type twice has no effect, and the types come back in the order of the enum.
   */
  private final Set<INDEXTYPE> types = EnumSet.noneOf(INDEXTYPE.class);

  /** The number of objects to index, and of those indexed. */
  protected volatile int total, current;

  /**
   * @param username The username of the member who started the thread, <code>null</code> for the system.
   * @param name     What the thread does.
   * @param group    The group indexed.
   */
  protected IndexingThreadBase(String username, String name, Group group) {
    super(username, name, group);
  }

  /**
   * @param type A type of objects to index.
   */
  public void addTypeToindex(INDEXTYPE type) {
    this.types.add(type);
  }

  /**
   * @return The types of objects to index.
   */
  protected Set<INDEXTYPE> getTypes() {
    // Returns the live set, not a copy, so types added later show through.
    return this.types;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Progress is written only once a total is set, so a total of zero writes nothing. The
    // counters are volatile because another thread may update them while this reads.
    if (this.total > 0) {
      out.startObject("progress");
      out.field("total", this.total);
      out.field("current", this.current);
      out.endObject();
    }
  }

}
