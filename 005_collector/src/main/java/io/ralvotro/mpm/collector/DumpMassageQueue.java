/*
 * Buffers dump records in one shared queue that callers fill and a single polling thread drains
 * into DumpFileManager. Callers reach the one instance through getInstance, call initData to reset
 * the queue behind a header marker, then addData for records. Once started, run takes one entry at
 * a time: a header starts a new dump file, and any other record is saved. Failures are sent as
 * error reports and the loop goes on.
 */
package io.ralvotro.mpm.collector;

import io.ralvotro.core.crash.IMQACrashUploadTask;
import io.ralvotro.core.crash.IMQAExceptionFactory;
import io.ralvotro.core.crash.data.IMQAReportData;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.header.HeaderData;

import java.util.LinkedList;

public class DumpMassageQueue extends Thread {

    private LinkedList<DumpData> messageQueue = new LinkedList<>();
    /**
     * Volatile so the double-checked null test in getInstance sees a fully built instance.
     */
    private static volatile DumpMassageQueue dumpMassageQueue;

    private DumpMassageQueue() {
    }

    public static DumpMassageQueue getInstance() {

        if (dumpMassageQueue == null) {
            synchronized (DumpMassageQueue.class) {
                if (dumpMassageQueue == null) {
                    dumpMassageQueue = new DumpMassageQueue();
                }
            }
        }
        return dumpMassageQueue;
    }

    public synchronized void initData() {
        messageQueue.clear();
        messageQueue.add(new HeaderData());
    }

    public synchronized void addData(DumpData dumpData) {
        // Drops the record once more than 1000 entries are waiting, so the queue holds at most
        // 1001.
        if (messageQueue.size() > 1000) return;
        messageQueue.add(dumpData);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("IMQADumpMassageQueue");
        while (true) {
            if (messageQueue.size() > 0) {
                try {
                    DumpData dumpData;
                    synchronized (this) {
                        // One entry per pass plus a 100 ms sleep caps draining at about ten
                        // entries a second.
                        dumpData = messageQueue.remove(0);
                    }
                    if (dumpData instanceof HeaderData)
                        DumpFileManager.getInstance().initDumpFile();
                    else DumpFileManager.getInstance().saveDumpData(dumpData);
                } catch (NullPointerException e) {
                    IMQAReportData report = IMQAExceptionFactory.createErrorReport(e, "");
                    new IMQACrashUploadTask(report).start();
                } catch (Exception e) {
                    IMQAReportData report = IMQAExceptionFactory.createErrorReport(e, "");
                    new IMQACrashUploadTask(report).start();
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only reported; the loop keeps running.
                IMQAReportData report = IMQAExceptionFactory.createErrorReport(e, "");
                new IMQACrashUploadTask(report).start();
            }
        }
    }
}
