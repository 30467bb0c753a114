/*
 * A checked exception for batch-action failures that records whether the client caused the
 * failure. RunBatchAction and RunBatchActionOnSearchResults report client errors as BAD_REQUEST
 * and other errors as SERVER_ERROR.
 */
package com.obvavik.action;

public final class ActionException extends Exception {

	private static final long serialVersionUID = 3L;

  private final boolean _clientError;

	/**
	 * Constructors without the flag count as server-side failures.
	 */
	public ActionException(String message) {
	  this(message, false);
	}

	public ActionException(String message, boolean clientError) {
    super(message);
    this._clientError = clientError;
  }

  public ActionException(String message, Throwable throwable) {
    this(message, false, throwable);
  }

  public ActionException(String message, boolean clientError, Throwable throwable) {
    super(message, throwable);
    this._clientError = clientError;
  }

  public boolean isClientError() {
    return this._clientError;
  }

}
