/*
 * Runs every registered monitor on one background thread at the agent's configured interval. While
 * running, each pass calls monitoring() on all monitors; after stop(), the first pass calls init()
 * on all of them once, and later passes only sleep until restart(). The single shared instance is
 * reached through getInstance().
 */
package io.ralvotro.core.monitor;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.core.crash.IMQACrashUploadTask;
import io.ralvotro.core.crash.IMQAExceptionFactory;
import io.ralvotro.core.crash.data.IMQAReportData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitoringThread {

	public static String TAG = "MonitoringThread";

	HashMap<String, Monitor> monitorList = new HashMap<>();

	private volatile boolean monitoringStop = true;
	/**
	 * Limits the init pass to once per stop; any sampling pass clears it again.
	 */
	private boolean monitoringInit = false;

	private volatile boolean destroyMonitor = false;

	private static MonitoringThread monitoringThread = new MonitoringThread();

	private MonitoringThread() {

	}

	public static MonitoringThread getInstance() {
		return monitoringThread;
	}

	Thread thread = new Thread("IMQAMonitoringThread") {

		@Override
		public void run() {
			try {
				while (!destroyMonitor) {
					if (!monitoringStop) {
						for (Monitor monitor : monitorList.values()) {
							monitor.monitoring();
						}
						monitoringInit = false;
					} else if (monitoringStop && !monitoringInit) {
						for (Monitor monitor : monitorList.values()) {
							monitor.init();
						}
						monitoringInit = true;
					}

					try {
						Thread.sleep(IMQAMpmAgent.getInstance().getOption().getMonitorInterval());
					} catch (InterruptedException e) {
						IMQAReportData reportData = IMQAExceptionFactory.createErrorReport(e, "");
						// An interrupted sleep is reported and the loop goes on.
						new IMQACrashUploadTask(reportData).execute();
					}
				}

			} catch (Exception e) {
				// Any other exception from a monitor ends the loop for good after being reported.
				IMQAReportData reportData = IMQAExceptionFactory.createErrorReport(e, "");
				new IMQACrashUploadTask(reportData).execute();
			}
		}
	};

	public void addMonitor(String name, Monitor monitor) {
		monitorList.put(name, monitor);
	}

	public List<MonitorItem> getMonitorItems() {
		List<MonitorItem> monitorItems = new ArrayList<>();
		for (Monitor monitor : monitorList.values()) {
			monitorItems.add(monitor.getItem());
		}
		return monitorItems;
	}

	public MonitorItem getMonitorItem(String name) {
		// An unregistered name gets null from the map and throws NullPointerException.
		return monitorList.get(name).getItem();
	}

	public void stop() {
		monitoringStop = true;
	}

	public void restart() {
		monitoringStop = false;
	}

	public void start() {
		monitoringStop = false;
		// A Java thread starts only once, so resume after stop() with restart(); a second start()
		// throws IllegalThreadStateException.
		thread.start();
	}

	public boolean isStop() {
		return monitoringStop;
	}

	public void destroy() {
		destroyMonitor = true;
	}
}
