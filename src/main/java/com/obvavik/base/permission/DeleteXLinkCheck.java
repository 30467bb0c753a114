package com.obvavik.base.permission;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Lets through who may delete an xlink: who may edit it.
 *
 * @see EditXLinkCheck
 */
public final class DeleteXLinkCheck extends EditXLinkCheck {

  /**
   * @param uri   The URI the xlink is on, <code>null</code> if none.
   * @param xlink The xlink.
   */
  public DeleteXLinkCheck(URI uri, XLink xlink) {
    // Same rule as editing. The author passes unless setChangeCreated(true) is called first.
    super(uri, xlink);
  }

}
