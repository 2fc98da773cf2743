/*
 * Collects a servlet response body in a byte array and sends it to the underlying stream only when
 * the array fills, on flush or on close. Before any bytes go out, the owning response is asked to
 * write its headers if it is not yet committed, so headers always come before the body. While the
 * stream is disabled, every write is silently dropped.
 */
package com.ElmeRen.HttpSrv;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * 缓存输出流类
 */
final class BufferedServletOutputStream extends ServletOutputStream
{
  private OutputStream out;
  private int bufferSize;
  private byte buffer[];
  /**
   * Number of bytes held in buffer. It stays below bufferSize, which can be smaller than
   * buffer.length.
   */
  private int count;
  private boolean enabled;

  private final ServletResponseImpl owner;

  /**
   * Discards buffered bytes and restores the 2048 limit and the enabled state. The array keeps its
   * current length, so a buffer enlarged earlier is reused.
   */
  public void reset()
  {
    count = 0;
    bufferSize = 2048;
    enabled = true;
  }

  public BufferedServletOutputStream(ServletResponseImpl owner)
  {
    this.owner = owner;
    out = null;
    bufferSize = 2048;
    buffer = new byte[bufferSize];
    enabled = true;
  }

  public void setOutputStream(OutputStream out)
  {
    this.out = out;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  @Override
  public void write(int b) throws IOException
  {
    if (!enabled) {
      return;
    }
    // The flush happens before the byte is stored, so a full buffer waits until the next byte
    // arrives or flush is called.
    if (count >= bufferSize) {
      flushBuffer();
    }
    buffer[count++] = (byte) b;
  }

  @Override
  public void write(byte b[], int off, int len) throws IOException
  {
    if (!enabled) {
      return;
    }
    int idest = off + len;
    for (int is = off; is < idest; is++) {
      if (count >= bufferSize) {
        flushBuffer();
      }
      buffer[count++] = b[is];
    }
  }

  /**
   * 写入字符 (大于0xFF的字符写入低字节和高字节两个字节)
   */
  public void writeChars(char[] buf, int off, int len) throws IOException
  {
    if (!enabled) {
      return;
    }
    int idest = off + len;
    for (int is = off; is < idest; is++) {
      // Stops three short of the limit so that a two-byte char always fits. With 2048 it flushes
      // at 2045, leaving room, and a char like 0x4E2D stores 0x2D and then 0x4E.
      if (count >= bufferSize - 3) {
        flushBuffer();
      }
      char ch = buf[is];
      if (ch > 255) {
        buffer[count++] = (byte) ch;
        buffer[count++] = (byte) (ch >> 8);
      }
      else {
        buffer[count++] = (byte) ch;
      }
    }
  }

  /**
   * 获得buffer大小
   */
  public int getBufferSize()
  {
    return bufferSize;
  }

  /**
   * 设置输出的buffer大小
   */
  public void setBufferSize(int size)
  {
    // A resize is refused only when checkIllegalStates is set and bytes are buffered or the
    // response is committed.
    if ((ServletResponseImpl.isCommittedOf(owner) || count != 0) && jzHttpSrv.checkIllegalStates) {
      throw new IllegalStateException("buffer not empty");
    }
    bufferSize = size;
    // The array only grows, keeping its contents. A smaller size just lowers the flush threshold.
    if (bufferSize > buffer.length) {
      byte buf[] = new byte[bufferSize];
      System.arraycopy(buffer, 0, buf, 0, buffer.length);
      buffer = buf;
    }
  }

  /**
   * 清空输出缓存
   */
  public void clearBuffer()
  {
    count = 0;
  }

  private void flushBuffer() throws IOException
  {
    // Headers are written even when nothing is buffered, so closing an empty stream still emits
    // them.
    if (!ServletResponseImpl.isCommittedOf(owner)) {
      ServletResponseImpl.writeHeadersOf(owner);
    }
    if (count > 0) {
      out.write(buffer, 0, count);
      count = 0;
    }
  }

  @Override
  public void close() throws IOException
  {
    flushBuffer();
    out = null;
  }

  @Override
  public void flush() throws IOException
  {
    if (!ServletResponseImpl.isFlushingOf(this.owner)) {
      flushBuffer();
    }
  }
}
