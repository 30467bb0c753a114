package com.obvavik.developer.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A bundle is a collection of files for a particular type of configuration (e.g. document).
 */
abstract class BundleBase implements Bundle {

  private final String _name;

  private final List<File> _files;

  /**
   * The file list starts empty and fills up through add, usually from load.
   */
  protected BundleBase(String name) {
    this._name = name;
    this._files = new ArrayList<>();
  }

  @Override
  public final String name() {
    return this._name;
  }

  @Override
  public List<File> files() {
    // Returns the live list itself, so callers and repeated load calls add to the same list.
    return this._files;
  }

  public final void add(File file) {
    this._files.add(file);
  }

}
