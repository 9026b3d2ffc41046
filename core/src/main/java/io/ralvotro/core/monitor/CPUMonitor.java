package io.ralvotro.core.monitor;

import io.ralvotro.core.monitor.item.CPUMonitorItem;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Monitor CPU Resource
 *  cat /proc/stat
 *   the result of command
 *      cpu  829681 13235 193785 5405356 77226 45654 14861 4036 0 0
 */

public class CPUMonitor implements Monitor {

	private static String TAG = "CPUMonitor";
	/**
	 * The item is static and shared by all CPUMonitor instances, so a new instance resets the
	 * common baseline.
	 */
	static CPUMonitorItem oldMonitorItem;

	public CPUMonitor() {
		oldMonitorItem = new CPUMonitorItem();
	}

	@Override
	public MonitorItem monitoring() {
		try {
			// Only the first line is read. It is the aggregate "cpu" line that sums all cores.
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String line = reader.readLine();
			reader.close();
			// Splitting on runs of spaces handles the double space after "cpu". Removing the label
			// leaves user at index 0, so "cpu  829681 13235 …" gives toks[0] = "829681".
			List<String> toks = new LinkedList<String>(Arrays.asList(line.split(" +")));
			toks.remove(0);

			/*
			 * cpu  829681 13235 193785 5405356 77226 45654 14861 4036 0 0
			 *
			 *  user	normal processes executing in user mode
			 *  nice	niced processes executing in user mode
			 *  system	processes executing in kernel mode
			 *  idle	twiddling thumbs
			 *  iowait	waiting for I/O to complete
			 *  irq	servicing interrupts
			 *  softirq	servicing softirq
			 *  steal  involuntary wait
			 *  guest  running a virtual CPU for guest OS
			 *  guest_nice  running a niced guest
			 */

			CPUMonitorItem newMonitorItem = new CPUMonitorItem();
			// Ten counters are required. A line with fewer fields, or a value beyond int range,
			// throws; the exception is logged and null is returned.
			newMonitorItem.setUser(Integer.parseInt(toks.get(0)));
			newMonitorItem.setNice(Integer.parseInt(toks.get(1)));
			newMonitorItem.setSystem(Integer.parseInt(toks.get(2)));
			newMonitorItem.setIdle(Integer.parseInt(toks.get(3)));
			newMonitorItem.setIowait(Integer.parseInt(toks.get(4)));
			newMonitorItem.setIrq(Integer.parseInt(toks.get(5)));
			newMonitorItem.setSoftirq(Integer.parseInt(toks.get(6)));
			newMonitorItem.setSteal(Integer.parseInt(toks.get(7)));
			newMonitorItem.setGuest(Integer.parseInt(toks.get(8)));
			newMonitorItem.setGuest_nice(Integer.parseInt(toks.get(9)));

			// The first sample after construction or init() becomes the baseline and yields null
			// instead of usage.
			if(oldMonitorItem.isNew()) {
				oldMonitorItem = newMonitorItem;
				return null;
			}
			// Each usage is current minus previous. With user 829681 and then 829781, the user
			// usage is 100 ticks.
			newMonitorItem.setUserUsage(newMonitorItem.getUser() - oldMonitorItem.getUser());
			newMonitorItem.setNiceUsage(newMonitorItem.getNice() - oldMonitorItem.getNice());
			newMonitorItem.setSystemUsage(newMonitorItem.getSystem() - oldMonitorItem.getSystem());
			newMonitorItem.setIdleUsage(newMonitorItem.getIdle() - oldMonitorItem.getIdle());
			newMonitorItem.setIowaitUsage(newMonitorItem.getIowait() - oldMonitorItem.getIowait());
			newMonitorItem.setIrqUsage(newMonitorItem.getIrq() - oldMonitorItem.getIrq());
			newMonitorItem.setSoftirqUsage(newMonitorItem.getSoftirq() - oldMonitorItem.getSoftirq());
			newMonitorItem.setStealUsage(newMonitorItem.getSteal() - oldMonitorItem.getSteal());
			newMonitorItem.setGuestUsage(newMonitorItem.getGuest() - oldMonitorItem.getGuest());
			newMonitorItem.setGuest_niceUsage(newMonitorItem.getGuest_nice() - oldMonitorItem.getGuest_nice());

			oldMonitorItem = newMonitorItem;

			return oldMonitorItem;

		} catch (IOException e) {
			Logger.e(LogOption.Type.CPU, TAG, e.getMessage());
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
