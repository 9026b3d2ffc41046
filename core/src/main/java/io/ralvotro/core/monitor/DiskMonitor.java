/*
 * Declares a class with no members that does not implement Monitor.
 */
package io.ralvotro.core.monitor;

public class DiskMonitor {}
