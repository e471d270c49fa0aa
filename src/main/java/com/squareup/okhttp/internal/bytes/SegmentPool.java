/*
 * Keeps a shared, lock-guarded stack of spare segments: take pops one or allocates a new one when
 * empty, and recycle pushes one back, charging 2048 bytes per segment against MAX_SIZE.
 */
package com.squareup.okhttp.internal.bytes;

/**
 * A collection of unused segments, reused instead of allocating new ones.
 */
final class SegmentPool {

  private SegmentPool() {
  }

  /** The maximum number of bytes to pool. */
  static final long MAX_SIZE = 65536; // 64 KiB.

  /** The singleton instance. */
  static final SegmentPool INSTANCE = new SegmentPool();

  /** Singly-linked list of segments. */
  private Segment next;

  long byteCount;

  Segment take() {
    synchronized (this) {
      if (next != null) {
        Segment result = next;
        next = result.next;
        result.next = null;
        byteCount -= 2048;
        return result;
      }
    }
    return new Segment(); // Pool is empty; allocate outside the lock.
  }

  void recycle(Segment segment) {
    // Only a segment unlinked from any list may be pooled, because its next field is reused as the
    // pool's link.
    if (segment.next != null || segment.prev != null) throw new IllegalArgumentException();

    synchronized (this) {
      // With the 65536-byte cap at 2048 per segment, at most 32 segments are held; any further
      // recycled segment is simply not kept.
      if (byteCount + 2048 > MAX_SIZE) return; // Pool is full.
      byteCount += 2048;
      segment.next = next;
      segment.limit = 0;
      segment.pos = 0;
      next = segment;
    }
  }
}
