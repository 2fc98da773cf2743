package com.ElmeRen.HttpSrv;

/**
 * implementors process work handed over through a result callback
 */
interface RequestProcessor2 {
  /**
   * Implementations deliver their result through the callback they are given.
   */
  public void process(final ResultCallback controller);
}
