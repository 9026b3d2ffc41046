/*
 * Keeps the current dump file to a bounded number of shallow dumps and events by counting each
 * kind as it is added and starting a new file when a count reaches its limit. The counters and
 * limits are static and shared by every call on the single instance. The limits are refreshed from
 * the options in beforeAddDump. checkDumpFile may roll the file over before a dump is stored, and
 * afterAddDump increments the matching counter. makeNewFile resets both counts and uploads
 * finished files when the upload-period option is on.
 */
package io.ralvotro.mpm.collector;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.dump.ApplicationLifeCycleData;
import io.ralvotro.core.dump.DumpData;
import io.ralvotro.core.dump.EventRunTimeData;
import io.ralvotro.core.dump.ShallowDumpData;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.mpm.IMQAMpmAgent;

public class CollectorManager extends Collector {

    private static int eventCount = 0;
    private static int maxEventCount = 0;
    private static int dumpCount = 0;
    private static int maxDumpCount = 0;
    /**
     * Created eagerly, so the null check in getInstance is only a fallback.
     */
    private static CollectorManager collectorManager = new CollectorManager();

    public static CollectorManager getInstance() {
        if (collectorManager == null) {
            collectorManager = new CollectorManager();
        }

        return collectorManager;
    }


    private CollectorManager() {

    }

    @Override
    public void collect(DumpData dumpData) {
        super.collect(dumpData);
    }

    @Override
    public void beforeAddDump(DumpData dumpData) {

        IMQAOption defaultOptionValue = new IMQAOption();

        // The file interval is scaled by 60*1000 (minutes to milliseconds) and divided by the dump
        // interval; for example a file interval of 5 and a dump interval of 1000 gives
        // 5*60000/1000 = 300 shallow dumps per file. Defaults from a fresh IMQAOption apply when
        // the agent has no option.
        maxDumpCount = (IMQAMpmAgent.getInstance().getOption() != null ?
                IMQAMpmAgent.getInstance().getOption().getFileInterval() :
                defaultOptionValue.getFileInterval()) * 60 * 1000 /
                (IMQAMpmAgent.getInstance().getOption() != null ?
                        IMQAMpmAgent.getInstance().getOption().getDumpInterval() :
                        defaultOptionValue.getDumpInterval());

        // This limit comes from the core context's option, not the agent's, and falls back to the
        // same defaults.
        maxEventCount = CoreContext.getInstance().getOption() != null ?
                CoreContext.getInstance().getOption().getMaximumEventCount() :
                defaultOptionValue.getMaximumEventCount();


    }

    @Override
    public boolean checkDumpFile(DumpData dumpData) {

        if(dumpData instanceof ShallowDumpData) {
            Logger.d("MPM", LogOption.Type.RESOURCE, "Dump Count", dumpCount+" / "+maxDumpCount);
            // Shallow dumps roll over when the count reaches the maximum, and events do the same.
            if (dumpCount >= maxDumpCount) {
                makeNewFile();
            }
        }

        if(dumpData instanceof EventRunTimeData) {
            Logger.d("MPM", LogOption.Type.EVENT, "Event Count", eventCount+" / "+maxEventCount);
            if(eventCount >= maxEventCount){
                makeNewFile();
            }
        }

        // Application lifecycle dumps are accepted directly and never reach the base class check.
        if(dumpData instanceof ApplicationLifeCycleData) {
            Logger.d("MPM", LogOption.Type.DATA_DUMP, "STARTTest", "ApplicationLifeCycleData 추가");
            return true;
        }

        return super.checkDumpFile(dumpData);

    }

    @Override
    public void afterAddDump(DumpData dumpData) {
        // Counts only the two kinds that checkDumpFile compares against their limits.
        if(dumpData != null) {
            if (dumpData instanceof ShallowDumpData)
                dumpCount++;
            if (dumpData instanceof EventRunTimeData) {
                eventCount++;
            }
                
        }
    }


    public void makeNewFile() {

        // The new file is created before the counts are cleared, so the next dump is counted
        // against the fresh file.
        DumpFileManager.getInstance().initDumpFile();
        // 카운트 초기화
        resetCount();

        // Uploads every finished dump file; the file just created is left out by
        // DumpFileManager.getFileList.
        if (CoreContext.getInstance().getOption().getUploadPeriod()) {
            DumpFileManager.sendFile();
        }

    }

    public void resetCount() {
        dumpCount = 0;
        eventCount = 0;
    }

}
