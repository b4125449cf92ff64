/*
 * Empty marker type; the fetcher selects, queues and processes values of it.
 */
package com.sysazo.d3f.common;

public interface Data {
}
