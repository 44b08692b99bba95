package com.pingan.paframe.util.http;

/**
 * Stand-in for the PAFrame library's reply handler type (no public artifact). No caller hands one
 * to the frame or calls it, so it has no methods.
 */
public interface HttpDataHandler {
}
