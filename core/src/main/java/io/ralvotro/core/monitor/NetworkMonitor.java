/*
 * Samples TrafficStats byte and packet counters for the whole device, for mobile networks only,
 * and for this app's uid, then passes each new item the previous readings. The first sample
 * becomes the baseline and is returned as is. Later samples give the new item each old counter
 * through setUsage under a short key, replace the baseline and are logged. The baseline is a
 * static field shared by all instances and reset by each constructor, so the latest constructed
 * monitor decides where the next comparison starts.
 */
package io.ralvotro.core.monitor;

import android.net.TrafficStats;

import io.ralvotro.core.monitor.item.NetworkMonitorItem;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

/**
 * Monitor Network Usage
 */
public class NetworkMonitor implements Monitor {

	private static String TAG = "NetworkMonitor";

	/**
	 * Shared across all instances; each constructor replaces it with an empty item.
	 */
	static NetworkMonitorItem oldMonitorItem;

	public NetworkMonitor() {
		oldMonitorItem = new NetworkMonitorItem();
	}

	@Override
	public MonitorItem monitoring() {
		// Counters reported as UNSUPPORTED are left unset on the item.
		NetworkMonitorItem newMonitorItem = new NetworkMonitorItem();

		{

			// Device network
			if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setTrb(TrafficStats.getTotalRxBytes());
			// Each counter is read twice, so the stored value is the second read, which may be
			// larger than the one checked.
			if (TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setTtb(TrafficStats.getTotalTxBytes());
			if (TrafficStats.getTotalRxPackets() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setTrp(TrafficStats.getTotalRxPackets());
			if (TrafficStats.getTotalTxPackets() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setTtp(TrafficStats.getTotalTxPackets());

			// Device Mobile only.
			if (TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setMrb(TrafficStats.getMobileRxBytes());
			if (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setMtb(TrafficStats.getMobileTxBytes());
			if (TrafficStats.getMobileRxPackets() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setMrp(TrafficStats.getMobileRxPackets());
			if (TrafficStats.getMobileTxPackets() != TrafficStats.UNSUPPORTED)
				newMonitorItem.setMtp(TrafficStats.getMobileTxPackets());

			// Use APP
			if (TrafficStats.getUidRxBytes(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED)
				newMonitorItem.setUrb(TrafficStats.getUidRxBytes(android.os.Process.myUid()));
			// myUid() limits these four counters to traffic of this app's uid.
			if (TrafficStats.getUidTxBytes(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED)
				newMonitorItem.setUtb(TrafficStats.getUidTxBytes(android.os.Process.myUid()));
			if (TrafficStats.getUidRxPackets(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED)
				newMonitorItem.setUrp(TrafficStats.getUidRxPackets(android.os.Process.myUid()));
			if (TrafficStats.getUidTxPackets(android.os.Process.myUid()) != TrafficStats.UNSUPPORTED)
				newMonitorItem.setUtp(TrafficStats.getUidTxPackets(android.os.Process.myUid()));

			// Unlike the CPU monitors, the first sample is returned rather than null.
			if (oldMonitorItem.isNew()) {
				oldMonitorItem = newMonitorItem;
				return newMonitorItem;
			}

			// Each call hands the new item the previous raw reading under its short key.
			newMonitorItem.setUsage("trb", oldMonitorItem.getTrb());
			newMonitorItem.setUsage("ttb", oldMonitorItem.getTtb());
			newMonitorItem.setUsage("trp", oldMonitorItem.getTrp());
			newMonitorItem.setUsage("ttp", oldMonitorItem.getTtp());

			newMonitorItem.setUsage("mrb", oldMonitorItem.getMrb());
			newMonitorItem.setUsage("mtb", oldMonitorItem.getMtb());
			newMonitorItem.setUsage("mrp", oldMonitorItem.getMrp());
			newMonitorItem.setUsage("mtp", oldMonitorItem.getMtp());

			newMonitorItem.setUsage("urb", oldMonitorItem.getUrb());
			newMonitorItem.setUsage("utb", oldMonitorItem.getUtb());
			newMonitorItem.setUsage("urp", oldMonitorItem.getUrp());
			newMonitorItem.setUsage("utp", oldMonitorItem.getUtp());

			oldMonitorItem = newMonitorItem;
			Logger.d(LogOption.Type.NETWORK, TAG, newMonitorItem.toLogString());
			return newMonitorItem;
		}
	}

	@Override
	public MonitorItem getItem() {
		// Before the first sample this is the empty item made by the constructor.
		return oldMonitorItem;
	}

	@Override
	public void init() {
		oldMonitorItem.init();
	}
}
