/*
 * Buffers dump records in memory and writes them to disk on one background thread. Producers call
 * addData under the queue's monitor. run polls about every 10 ms and, when the core context is
 * initialised and the agent is running, removes one record under that monitor. It passes the
 * record to DumpFileManager.saveDumpData outside the lock, so producers are not held up by file
 * I/O. While those conditions are false, records stay queued.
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

public class DumpMassageQueue extends Thread {
    final private LinkedList<DumpData> messageQueue = new LinkedList<>();
    /**
     * volatile keeps the double-checked creation in getInstance from exposing a partly built
     * instance.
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

    /**
     * Starts a new dump file, so records saved afterwards go into it.
     */
    public void initData() {
        DumpFileManager.getInstance().initDumpFile();
    }

    public synchronized void clear() {
        messageQueue.clear();
    }

    // 메세지를 SET 하기위한 메소드.(메세지를 내부큐에 저장)
    public synchronized void addData(DumpData dumpData) {
        // Logging calls getDumpData before the size check, so even dropped records are serialised,
        // and a null record throws here.
        Logger.d(LogOption.Type.DATA_DUMP, "ADD_DUMP", dumpData.getClass().getSimpleName() + dumpData.getDumpData().toString());
        // 큐 내 데이터가 1000 개를 넘을 경우 새로운 메시지는 적재하지 않음 -> 메모리 관리
        if (messageQueue.size() > 1000) {
            return;
        }

        messageQueue.add(dumpData);
    }

    /**
     * 큐를 비동기(Run) 모드로 동작시킴.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("IMQADumpMassageQueue");
        while (true) {
            if(messageQueue.size() > 0 && CoreContext.getInstance().isInit() && IMQAMpmAgent.isRunning()) {
                try {
                    DumpData dumpData;
                    synchronized (this) {
                        // One record per pass. The result of saveDumpData is ignored, so a record
                        // that fails to save is not queued again.
                        dumpData = messageQueue.remove(0);
                    }
                    DumpFileManager.getInstance().saveDumpData(dumpData);

                } catch (NullPointerException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);

                    // data 가 null 인 경우
                    Logger.d(LogOption.Type.ALWAYS, "DumpQueue", sw.toString());

                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);

                    Logger.d(LogOption.Type.ALWAYS, "DumpQueue", sw.toString());
                }
            }

            try {
                // An interrupt is only logged and the loop goes on; the thread never leaves this
                // loop.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                Logger.e("DumpQueue", sw.toString());
            }
            }
        }
}
