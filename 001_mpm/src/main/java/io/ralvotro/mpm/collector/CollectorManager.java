/*
 * Decides when collected dump records roll over to a new dump file, using two static counters: one
 * for ShallowDumpData snapshots and one for EventRunTimeData events. beforeAddDump re-reads both
 * limits from the options. checkDumpFile compares each counter with its limit and rotates the file
 * through DumpFileManager once the limit is reached. afterAddDump then bumps the matching counter.
 * A rotation resets both counters together, so reaching either limit starts the next file with
 * zero of each kind.
 */
package io.ralvotro.mpm.collector;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.ApplicationLifeCycleData;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.EventRunTimeData;
import io.ralvotro.core.dump.ShallowDumpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

public class CollectorManager extends Collector {
    /**
     * 수집된 데이터 수가 최대치를 넘으면 새 Dump 파일을 만들어 나누어 저장
     */
    private static int eventCount = 0;
    /**
     * Zero until beforeAddDump first fills it from the options.
     */
    private static int maxEventCount = 0;

    /**
     * Counts ShallowDumpData added to the current file; its limit comes from the file and dump
     * intervals.
     */
    private static int dumpCount = 0;
    private static int maxDumpCount = 0;

    private static CollectorManager collectorManager = new CollectorManager();;

    public static CollectorManager getInstance() {
        if(collectorManager == null) {
            collectorManager = new CollectorManager();
        }

        return collectorManager;
    }

    private CollectorManager() {
        super();
    }

    @Override
    public void collect(DumpData dumpData) {
        super.collect(dumpData);
    }

    /**
     * Both limits are recomputed on every call, so option changes apply to the next record. For
     * example, a file interval of 5 and a dump interval of 1000 give 5*60*1000/1000 = 300
     * snapshots per file. A dump interval of 0 throws ArithmeticException.
     */
    @Override
    public void beforeAddDump(DumpData dumpData) {
        /**
         * 파일 간격(분)과 덤프의 수집 간격으로 파일이 나누어질 데이터 수 구하기
         */
        maxDumpCount = IMQAMpmAgent.getInstance().getOption().getFileInterval().intValue() * 60 * 1000 / IMQAMpmAgent.getInstance().getOption().getDumpInterval().intValue();

        maxEventCount = CoreContext.getInstance().getOption().getMaximumEventCount();
    }

    @Override
    public boolean checkDumpFile(DumpData dumpData) {
        if(dumpData instanceof ShallowDumpData) {
            Logger.d(LogOption.Type.RESOURCE, "Dump Count", dumpCount + " / " + maxDumpCount);
            // Counters are compared here and only increased in afterAddDump, so with a limit of
            // 300 the 301st snapshot goes into a fresh file.
            if(dumpCount >= maxDumpCount) {
                makeNewFile();
            }
        }

        if(dumpData instanceof EventRunTimeData) {
            Logger.d(LogOption.Type.EVENT, "Event Count", eventCount + " / " + maxEventCount);
            // With a limit of 10, a file holds 10 events, and the 11th opens a new file.
            if(eventCount >= maxEventCount) {
                makeNewFile();
            }
        }

        // Lifecycle records are always accepted without the base class check, but the counter
        // checks above still run first for them.
        if(dumpData instanceof ApplicationLifeCycleData) {
            Logger.d(LogOption.Type.DATA_DUMP, "STARTTest", "ApplicationLifeCycleData 추가");
            return true;
        }
        return super.checkDumpFile(dumpData);
    }

    @Override
    public void afterAddDump(DumpData dumpData) {
        if(dumpData != null){
            if(dumpData instanceof ShallowDumpData) {
                dumpCount++;
            }
            if(dumpData instanceof EventRunTimeData) {
                eventCount++;
            }
        }
    }

    /**
     * Starts a new file before clearing the counters, and uploads finished files only when the
     * upload-period option is true.
     */
    public void makeNewFile() {
        DumpFileManager.getInstance().initDumpFile();
        resetCount();
        if(CoreContext.getInstance().getOption().getUploadPeriod()) DumpFileManager.sendFile();
    }

    public void resetCount() {
        dumpCount = 0;
        eventCount = 0;
    }
}
