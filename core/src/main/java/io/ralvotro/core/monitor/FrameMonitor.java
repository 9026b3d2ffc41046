package io.ralvotro.core.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Choreographer;

import io.ralvotro.core.monitor.item.FrameMonitorItem;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor Window Frame Callback
 */
public class FrameMonitor implements Monitor {

	private static String TAG = "FrameMonitor";

	private List<Long> frameTimes;

	private FrameMonitorHandler mHandler;

	/**
	 * Set on the main thread when doFrame sees monitoring stopped and posts no further callback.
	 */
	private volatile boolean callbackStopped = false;

	/**
	 * frameTimes is created only when the constructor runs on the thread named "main". Otherwise it
	 * stays null, and monitoring(), getItem() and init() throw.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public FrameMonitor(final FrameMonitorHandler handler) {
		// Main Thread
		if (Thread.currentThread().getName().equals("main")) {
			frameTimes = new ArrayList<Long>();
			this.mHandler = handler;
			// The frame callback is registered through the handler, so Choreographer.getInstance()
			// runs on that handler's looper thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Choreographer.getInstance().postFrameCallback(new FrameMonitorCallback());
				}
			});
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public MonitorItem monitoring() {
		// The first pass after a restart posts the frame callback again.
		if (callbackStopped) {
			callbackStopped = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Choreographer.getInstance().postFrameCallback(new FrameMonitorCallback());
				}
			});
		}
		FrameMonitorItem monitorItem = new FrameMonitorItem();
		// The frame rate is the count of timestamps in the current window, which holds at most
		// about one second of frames.
		monitorItem.setFramePerSecond(frameTimes.size());
		return monitorItem;
	}

	@Override
	public MonitorItem getItem() {
		FrameMonitorItem monitorItem = new FrameMonitorItem();
		monitorItem.setFramePerSecond(frameTimes.size());
		return monitorItem;
	}

	@Override
	public void init() {
		// Cleared on the main thread, where doFrame reads and adds to the list.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				frameTimes.clear();
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	class FrameMonitorCallback implements Choreographer.FrameCallback {
		@Override
		public void doFrame(long frameTimeNanos) {
			if(frameTimes.size() > 0) {
				// 1000 * 1000 * 1000L nanoseconds is one second. A frame more than one second
				// after the window's first frame starts a new window.
				if((frameTimeNanos - frameTimes.get(0)) > (1000 * 1000 * 1000L)) {
					frameTimes.clear();
					Logger.d(LogOption.Type.ALWAYS, "FPS_TEST",  frameTimeNanos + "");
				}
			}
			frameTimes.add(frameTimeNanos);
			if(frameTimes.size() % 100 == 0) {
				Logger.d(LogOption.Type.ALWAYS, "FPS_TEST", frameTimeNanos + "");
			}
			// Frame callbacks fire once each. Re-posting continues only while monitoring runs, so
			// after stop() no further frames are counted until monitoring() posts it again.
			if(!MonitoringThread.getInstance().isStop()) {
				Choreographer.getInstance().postFrameCallback(new FrameMonitorCallback());
			} else {
				callbackStopped = true;
			}
		}
	}
}
