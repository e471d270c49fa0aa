/*
 * Byte destination that takes bytes from an OkBuffer and can be flushed and closed, each under a
 * Deadline.
 */
package com.squareup.okhttp.internal.bytes;

import java.io.IOException;

public interface Sink {
  void write(OkBuffer source, long byteCount, Deadline deadline) throws IOException;
  void flush(Deadline deadline) throws IOException;
  void close(Deadline deadline) throws IOException;
}
