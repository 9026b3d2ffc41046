/*
 * Runs dump writing on a background thread. Producers call addData, which queues a dump under the
 * instance monitor. The thread's run loop takes dumps from the head in order and passes each to
 * DumpFileManager.saveDumpData. Dumps wait in the queue until the core context is initialised and
 * the agent is running. As a Thread, the singleton does nothing until start() is called.
 */
package io.ralvotro.mpm.collector;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

/**
 * 오래 걸릴 수 있는 덤프와 업로드 작업을 백그라운드 스레드로 실행하기 위해 사용하는 메시지큐
 */
public class DumpMassageQueue extends Thread {

    // 메시지 큐
    private LinkedList<DumpData> messageQueue = new LinkedList<DumpData>();
    // 자기 자신
    private static volatile DumpMassageQueue dumpMassageQueue;

    private DumpMassageQueue() {

    }

    public static DumpMassageQueue getInstance() {

        // Double-checked locking on a volatile field creates only one queue across threads.
        if (dumpMassageQueue == null) {
            synchronized (DumpMassageQueue.class) {
                if (dumpMassageQueue == null)
                    dumpMassageQueue = new DumpMassageQueue();
            }
        }

        return dumpMassageQueue;
    }

    /**
     * 최초 데이터파일을 생성한다.
     */
    public void initData() {

        // Starts the first dump file, which writes the header that later records are appended
        // after.
        DumpFileManager.getInstance().initDumpFile();

    }

    /**
     * 메시지큐를 비운다.
     */
    public synchronized void clear() {
        messageQueue.clear();
    }

    /**
     * 전송할 데이터를 메시지큐에 넣는다.
     */
    public synchronized void addData(DumpData dumpData) {

        // getDumpData runs for this log before the capacity check, so even a dump that is dropped
        // is serialised once.
        Logger.d("MPM", LogOption.Type.DATA_DUMP, "ADD_DUMP", dumpData.getClass().getSimpleName() + dumpData.getDumpData().toString());


        // The strict comparison lets the queue reach 1001 entries. Once it holds 1001, new dumps
        // are dropped silently.
        if (messageQueue.size() > 1000) {
            return;
        }

        messageQueue.add(dumpData);
    }

    @Override
    public void run() {

        Thread.currentThread().setName("IMQADumpMassageQueue");

        // The loop never exits; an interrupt during sleep is only logged.
        while (true) {

            if (messageQueue.size() > 0 && CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
                try {
                    DumpData dumpData;
                    synchronized (this) {
                        // Removal holds the same monitor as addData and clear, so the list is
                        // never changed by two threads at once.
                        dumpData = messageQueue.remove(0);
                    }
                    // The boolean result is ignored, so a dump that is refused or fails to write
                    // is simply lost.
                    DumpFileManager.getInstance().saveDumpData(dumpData);
                } catch (NullPointerException e) {
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stacktrace);
                    e.printStackTrace(printWriter);
                    Logger.d("MPM", LogOption.Type.DATA_DUMP, "DumpQueue", stacktrace.toString());
                } catch (Exception e) {
                    StringWriter stacktrace = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stacktrace);
                    e.printStackTrace(printWriter);
                    Logger.d("MPM", LogOption.Type.DATA_DUMP, "DumpQueue", stacktrace.toString());
                }

            }
            try {
                // Pausing 10 ms after every pass limits the thread to about 100 dumps per second.
                sleep(10);
            } catch (InterruptedException e) {
                StringWriter stacktrace = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stacktrace);
                e.printStackTrace(printWriter);
                Logger.e("MPM", LogOption.Type.DATA_DUMP, "DumpQueue", stacktrace.toString());
            }
        }

    }
}
