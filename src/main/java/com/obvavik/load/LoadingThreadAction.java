package com.obvavik.load;

import com.obvavik.base.serial.UniversallyPrintable;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A step of a load besides copying the files: validation, a script, a workflow, a notification.
 * The loading thread calls each with the files it works on; a step that works on its own runs
 * with {@link #run()}.
 */
public interface LoadingThreadAction extends UniversallyPrintable {

  /** @return The name of the step, shown with its progress. */
  String name();

  /** Stops the step at its next check. */
  void cancel();

  /**
   * Runs a step that needs no files from the thread; steps called with the files have nothing to
   * do here.
   */
  default void run() {
  }

  /**
   * @param xml Where to write the progress of the step
   * @deprecated Use {@link #print(com.obvavik.base.serial.OutputPrinter)}
   */
  @Deprecated
  void toXML(XMLWriter xml);

}
