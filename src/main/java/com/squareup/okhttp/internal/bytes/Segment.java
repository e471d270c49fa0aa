/*
 * A node of a segment list; the pool links spare segments through next, and pos..limit mark the
 * bytes a segment holds.
 */
package com.squareup.okhttp.internal.bytes;

final class Segment {
  int pos;
  int limit;
  Segment next;
  Segment prev;
}
