package io.ralvotro.mpm.dump;

import io.ralvotro.mpm.IMQAMpmAgent;
import io.ralvotro.mpm.crash.IMQACrashUploadTask;
import io.ralvotro.mpm.crash.IMQAExceptionFactory;
import io.ralvotro.mpm.crash.data.IMQAReportData;
import io.ralvotro.mpm.dump.header.HeaderData;

import java.util.LinkedList;

/**
 * <p>
 *     DumpMassageQueue class<br/>
 *     Save dump data <br/>
 *     This class is Thread
 * </p>
 */
public class DumpMassageQueue extends Thread {
    /**
     * Lazily created shared instance. Use getInstance(), since the constructor is private.
     */
    private static volatile DumpMassageQueue dumpMassageQueue;
    private LinkedList<DumpData> messageQueue = new LinkedList<>();
    private DumpFileManager dfm;

    /**
     * Needs the agent's context to be set already. Dump files go under the app's internal files
     * directory.
     */
    private DumpMassageQueue() {
        String cachePath = IMQAMpmAgent.getInstance().getContext().getFilesDir().toString();
        String packageName = IMQAMpmAgent.getInstance().getContext().getPackageName();
        dfm = new DumpFileManager(cachePath, packageName);
    }

    /**
     * get singleton instance
     * @return
     */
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

    /**
     * dumpdata initialization
     */
    public synchronized void initData() {
        // The header goes first so that run() resets the dump file before it writes any record
        // added after it.
        messageQueue.clear();
        messageQueue.add(new HeaderData());
    }

    /**
     * Drop the data if MassageQueue size is over 1000 objects,
     * otherwise save DumpData subclass one by one into the messageQueue
     * @param dumpData
     */
    public synchronized void addData(DumpData dumpData) {
        // The size is checked before adding, so at most 1001 items can be waiting. Anything beyond
        // that is silently dropped.
        if (messageQueue.size() > 1000) return;
        messageQueue.add(dumpData);
    }

    /**
     * call DumpFileManager's initDumpFile function when data type check HeaderData
     * If dumpdata is not HeaderData, save in dump file. After then, delete the data
     */
    @Override
    public void run() {
        Thread.currentThread().setName("IMQADumpMassageQueue");
        // The loop has no exit. It polls every 100 ms instead of blocking.
        while (true) {
            // If messageQueue has data, run if condition
            if (messageQueue.size() > 0) {
                try {
                    // Items are handled in insertion order.
                    DumpData dumpData;
                    synchronized (this) {
                        dumpData = messageQueue.remove(0);
                    }

                    // init dump data
                    if (dumpData instanceof HeaderData) {
                        // A HeaderData starts a new dump file and is not written as a record.
                        dfm.initDumpFile();
                    }
                    // save dump data to file
                    else {
                        dfm.saveDumpData(dumpData);
                    }
                }
                catch (NullPointerException e)
                {
                    // A failed item is reported as a crash and skipped, and the loop carries on
                    // with the next item.
                    IMQAReportData reportData = IMQAExceptionFactory.createErrorReport(e,"");
                    IMQACrashUploadTask crashUploadTask = new IMQACrashUploadTask(reportData);
                    crashUploadTask.execute();
                }
                catch (Exception e)
                {
                    IMQAReportData reportData = IMQAExceptionFactory.createErrorReport(e,"");
                    IMQACrashUploadTask crashUploadTask = new IMQACrashUploadTask(reportData);
                    crashUploadTask.execute();
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only reported. The loop keeps running.
                IMQAReportData reportData = IMQAExceptionFactory.createErrorReport(e,"");
                IMQACrashUploadTask crashUploadTask = new IMQACrashUploadTask(reportData);
                crashUploadTask.execute();
            }
        }
    }
}
