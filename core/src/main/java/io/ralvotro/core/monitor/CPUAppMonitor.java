/*
 * Samples the app's CPU time counters from CPUAppResource and reports how much each grew since the
 * previous sample. monitoring() parses the resource's strings into five integers, keeps the first
 * sample only as a baseline and returns null, then on later calls stores per-field differences and
 * makes the new sample the baseline. The baseline is a static field shared by all instances, and
 * each constructor resets it.
 */
package io.ralvotro.core.monitor;

import io.ralvotro.core.dump.Resource.cpu.CPUAppResource;
import io.ralvotro.core.monitor.item.CPUAppMonitorItem;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

/**
 * Monitor App CPU Resource
 */

public class CPUAppMonitor implements Monitor {

	private static String TAG = "CPUMonitor";
	/**
	 * Replaced on every successful sample; getItem() and init() both act on this shared item.
	 */
	static CPUAppMonitorItem oldMonitorItem;

	public CPUAppMonitor() {
		oldMonitorItem = new CPUAppMonitorItem();
	}

	@Override
	public MonitorItem monitoring() {
		try {
			CPUAppResource res = new CPUAppResource();

			Integer[] info = new Integer[res.getCpuUsageInfo().length];
			int count = 0;
			for(String str : res.getCpuUsageInfo()){
				// A non-numeric entry throws NumberFormatException, caught below, so no item is
				// produced and the baseline stays.
				info[count++] = Integer.parseInt(str);
			}

			CPUAppMonitorItem newMonitorItem = new CPUAppMonitorItem();
			// UserMode Time
			newMonitorItem.setUtime(info[0]);
			// SystemMode Time
			newMonitorItem.setStime(info[1]);
			// All Children UserMode Time
			newMonitorItem.setCutime(info[2]);
			// All Children SystemMode Time
			newMonitorItem.setCstime(info[3]);
			// start time
			newMonitorItem.setStarttime(info[4]);
			if(oldMonitorItem.isNew()) {
				oldMonitorItem = newMonitorItem;
				return null;
			}
			// For example, utime 1200 against a previous 1000 gives utimeUsage 200.
			newMonitorItem.setUtimeUsage(newMonitorItem.getUtime() - oldMonitorItem.getUtime());
			newMonitorItem.setStimeUsage(newMonitorItem.getStime() - oldMonitorItem.getStime());
			newMonitorItem.setCutimeUsage(newMonitorItem.getCutime() - oldMonitorItem.getCutime());
			newMonitorItem.setCstimeUsage(newMonitorItem.getCstime() - oldMonitorItem.getCstime());
			newMonitorItem.setStarttimeUsage(newMonitorItem.getStarttime() - oldMonitorItem.getStarttime());

			oldMonitorItem = newMonitorItem;
			return oldMonitorItem;

		} catch (Exception e) {
			Logger.e(LogOption.Type.CPU, TAG, e.getMessage());
		}

		return null;
	}

	@Override
	public MonitorItem getItem() {
		return oldMonitorItem;
	}

	@Override
	public void init() {
		oldMonitorItem.init();
	}
}
