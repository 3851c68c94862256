/*
 * Adapts any OutputStream to the servlet output API by forwarding every write, whether a single
 * byte, a whole array or a slice, unchanged to a DataOutputStream built around it.
 */
package com.cj.rap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * A {@link ServletOutputStream} that hands all writes to a
 * {@link DataOutputStream} wrapped around the given {@link OutputStream}.
 */
public class FilterServletOutputStream extends ServletOutputStream {

  private DataOutputStream stream;

  /**
   * @param output the stream that receives everything written here
   */
  public FilterServletOutputStream(OutputStream output) {
    // DataOutputStream adds no buffering, so bytes reach the wrapped stream as each write call
    // arrives.
    stream = new DataOutputStream(output);
  }

  public void write(int b) throws IOException {
    stream.write(b);
  }

  public void write(byte[] b) throws IOException {
    stream.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    stream.write(b, off, len);
  }

}
