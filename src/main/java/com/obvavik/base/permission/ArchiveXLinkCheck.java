package com.obvavik.base.permission;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Lets through who may archive an xlink: who may edit it.
 *
 * @see EditXLinkCheck
 */
public final class ArchiveXLinkCheck extends EditXLinkCheck {

  /**
   * @param uri   The URI the xlink is on, <code>null</code> if none.
   * @param xlink The xlink.
   */
  public ArchiveXLinkCheck(URI uri, XLink xlink) {
    // Same rule as editing. changeCreated stays false unless set, so the author passes.
    super(uri, xlink);
  }

}
