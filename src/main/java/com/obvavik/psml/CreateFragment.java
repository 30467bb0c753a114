package com.obvavik.psml;

/**
 * The fragment creation of PSML documents; the draft generators log under its name
 * (see {@link ArchiveDraft}).
 */
public final class CreateFragment {

  private CreateFragment() {
  }

}
