package com.obvavik.validation;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.obvavik.schematron.SchematronResult;

/**
 * An object to store a more compact version of the SchematronResult
 *
 */
public class CachedResults implements Serializable {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 20160608L;

  /**
   * Just cache the SVRL string to allow smaller serialisation
   */
  private final byte[] _svrlResults;

  /**
   * Whether the document was valid
   */
  private final boolean _valid;

  /**
   * Creates a new cached result for the specified result.
   *
   * @param results the result to cache
   */
  public CachedResults(SchematronResult results) {
    // Only the validity flag and the SVRL text are kept, so the cached form does not depend on the
    // result object staying serialisable.
    _valid = results.isValid();
    // Stored as UTF-8 bytes; readers must decode with the same charset.
    _svrlResults = results.getSVRLAsString().getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getSVRLResults() {
    return _svrlResults;
  }

  public boolean isValid() {
    return _valid;
  }

}
