package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Previews a load: runs its scripts on the files of the loading zone in preview mode, and loads
 * nothing.
 */
public final class PreviewThread extends ProcessThread {

  private final LoadingZone zone;

  private final List<AntScript> scripts = new ArrayList<>();

  /**
   * Volatile because cancel() and writeThreadElements() read it while process() sets and clears
   * it.
   */
  private volatile AntScript current;

  /**
   * @param username The member who previews
   * @param group    The group
   * @param zone     The loading zone
   */
  public PreviewThread(String username, Group group, LoadingZone zone) {
    super(username, "Previewing the load into group " + group.getName(), group);
    this.zone = zone;
  }

  /** @return The loading zone */
  public LoadingZone getZone() {
    return this.zone;
  }

  /** @param script A script to run on a file of the zone */
  public void addScript(AntScript script) {
    this.scripts.add(script);
  }

  @Override
  public void process() {
    for (AntScript script : this.scripts) {
      this.current = script;
      script.run();
      this.current = null;
      // Stops after the first script that ends in a cancel or a failure, and complete() is then
      // not called.
      if (wasCancelled() || getFailMessage() != null) return;
    }
    complete("Previewed " + this.scripts.size() + " script" + (this.scripts.size() == 1 ? "" : "s"));
  }

  @Override
  public void cancel() {
    // Read once into a local, so the null check and the call use the same script even if process()
    // clears the field meanwhile.
    AntScript script = this.current;
    if (script != null) script.cancel();
    super.cancel();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    AntScript script = this.current;
    if (script != null) script.print(out);
  }

}
