package com.obvavik.utils;

/**
 * Inclusive byte range with offsets starting at zero; length is end - start + 1, so 0-0 is one
 * byte.
 */
public class Range {
  
  /**
   * Start of range offset
   */
  private final long _start;
  
  /**
   * End of range offset
   */
  private final long _end;
  
  /**
   * Create a range with a specific start and end offset
   * 
   * @param start the start offset, zero or more
   * @param end the end offset, not less than the start
   */
  public Range (long start, long end) {
    if (start > end || start < 0) throw new IllegalArgumentException();
    this._start = start;
    this._end = end;
  }

  /**
   * Create a range from a string with an optional total length. The correct value 
   * will be used if either a missing left or right value is specified in conjunction
   * with total length
   * 
   * @param range the range as "start-end"
   * @param total the total length
   * @throws IllegalArgumentException if the range is invalid
   * @return the corresponding range
   */
  public static Range fromString(String range, long total) throws IllegalArgumentException {
    // Splits at the first "-", so "5-9" gives 5 and 9.
    int i = range.indexOf('-');
    if (i == -1) throw new IllegalArgumentException();
    
    String first="";
    String second="";
    first = range.substring (0, i);
    second = range.substring (i+1, range.length());
    
    try {
      if (first.isEmpty()) {
        // A suffix range "-N" means the last N bytes. Example: total 100 and "-30" give 70-99; N
        // over the total is clamped to start at 0.
        long start = total - Long.parseLong(second);
        if (start < 0) start = 0;
        return new Range(start, total - 1);
      } else if (second.isEmpty()) {
        return new Range(Long.parseLong(first), total - 1);
      } else {
        long end = Long.parseLong(second);
        // An end beyond the file is clamped to the last byte. A start beyond it makes the
        // constructor throw, so that part is rejected.
        if (end > total - 1) end = total - 1;
        return new Range(Long.parseLong(first), end);
      }
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException();
    }
  }
  
  public long start() { return _start; }
  
  public long end() { return _end; }
  
  public long length() { return _end - _start + 1; }
  
  @Override
  public boolean equals (Object o) {
    if (!(o instanceof Range))
      return false;
    return _start == ((Range)o).start() && _end == ((Range)o).end();
  }
  
  @Override
  public String toString() {
    return _start + "-" + _end;
  }

}
