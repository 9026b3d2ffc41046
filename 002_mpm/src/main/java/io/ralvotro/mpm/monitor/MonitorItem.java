package io.ralvotro.mpm.monitor;

import io.ralvotro.mpm.dump.Resource.Resource;
import io.ralvotro.mpm.util.LogString;

public interface MonitorItem extends Resource, LogString {
	/**
	 * isNew() tells a monitor that no baseline sample exists yet.
	 */
	boolean isNew();
	void init();
}
