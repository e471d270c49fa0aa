/*
 * The buffer that a Sink takes bytes from and a Source reads bytes into.
 */
package com.squareup.okhttp.internal.bytes;

public final class OkBuffer {
}
