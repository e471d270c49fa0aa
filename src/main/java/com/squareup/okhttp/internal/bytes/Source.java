/*
 * Byte origin that reads a requested byteCount into an OkBuffer and can be closed, each under a
 * Deadline.
 */
package com.squareup.okhttp.internal.bytes;

import java.io.IOException;

public interface Source {
  long read(OkBuffer sink, long byteCount, Deadline deadline) throws IOException;
  void close(Deadline deadline) throws IOException;
}
