/*
 * Contract for a monitor: take a sample, return the latest item, and reset.
 */
package io.ralvotro.core.monitor;

public interface Monitor {
	MonitorItem monitoring() ;
	MonitorItem getItem() ;
	void init();
}
