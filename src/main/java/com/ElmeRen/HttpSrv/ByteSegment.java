package com.ElmeRen.HttpSrv;

/**
 * A byte segment is a range of bytes in a shared buffer.
 * 
 * Byte segments are used to extract header lines and other data in
 * HTTP data areas
 */
final class ByteSegment {

  // the index in the segment buffers where target bytes start
  private int offset;

  /**
   * The name is lower-cased once at construction, so lookups can compare it without case.
   */
  final String getLowerName() {
    return this.lowerName;
  }

  private final String lowerName;

  /**
   * length of the drawn segment
   */
  private int length;

  /**
   * A cached toString of this segment.
   */
  private String cachedValue;

  /**
   * the original buffer wrapped by this byte segment
   */
  private final byte buffer[];

  /**
   * owning header manager
   */
  private final HttpHeaders target;

  /**
   * sets up segment for particular supplied buffer
   * 
   * @param buf the buffer to extract from
   */
  public ByteSegment(HttpHeaders target, byte buf[], String name_data) {
    this.target = target;
    this.cachedValue = null;
    this.lowerName = name_data.toLowerCase();
    this.buffer = buf;
  }

  /**
   * sets the length of this segment
   * 
   * @param len the number of bytes in the segment
   */
  public void setLength(int len) {
    this.length = len;
  }

  /**
   * sets the new drawn range
   * 
   * @param offset the index of the first byte for this segment
   * @param len the length of the segment
   */
  public void setRange(int offset, int len) {
    // The range is not checked against the buffer. A range past its end makes toString throw
    // IndexOutOfBoundsException.
    this.offset = offset;
    this.length = len;
    this.cachedValue = null;
  }

  /**
   * returns a string form of this segment, or null if it is empty.
   */
  public String toString() {
    // Zero length gives null, not an empty string, so callers must handle null.
    if (this.length == 0) {
      return null;
    }
    if (this.cachedValue != null) {
      return this.cachedValue;
    }
    // Decoded once with the platform default charset, then cached until reset.
    this.cachedValue = new String(this.buffer, this.offset, this.length);
    return this.cachedValue;
  }

  /**
   * releases this segment. resets its length and cached string
   */
  public void reset() {
    // The offset is kept; only the length and the cached string are cleared.
    this.length = 0;
    this.cachedValue = null;
  }

  /**
   * gets the amount of bytes drawn for this segment
   * 
   * @return the amount of bytes drawn for this segment
   */
  public int getLength() {
    return this.length;
  }
}
