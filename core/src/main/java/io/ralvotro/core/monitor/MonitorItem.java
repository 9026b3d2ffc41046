/*
 * A sampled resource value that can be logged, reports whether it is new, and resets.
 */
package io.ralvotro.core.monitor;

import io.ralvotro.core.dump.Resource.Resource;
import io.ralvotro.core.util.LogString;

public interface MonitorItem extends Resource, LogString {
	boolean isNew();
	void init();
}
