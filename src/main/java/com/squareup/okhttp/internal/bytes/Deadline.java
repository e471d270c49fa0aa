/*
 * The time limit that a Sink or Source call runs under.
 */
package com.squareup.okhttp.internal.bytes;

public class Deadline {
}
