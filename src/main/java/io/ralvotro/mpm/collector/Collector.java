/*
 * Runs beforeAddDump, queues the dump on DumpMassageQueue only while DumpFileManager reports room,
 * then always runs afterAddDump; subclasses can override checkDumpFile.
 */
package io.ralvotro.mpm.collector;

import io.ralvotro.core.dump.DumpData;

public abstract class Collector {

    public abstract void beforeAddDump(DumpData data);
    public abstract void afterAddDump(DumpData data);

    public boolean checkDumpFile(DumpData data) {
        return (!DumpFileManager.getInstance().isFileSizeMax());
    }

    public void collect(DumpData data) {
        beforeAddDump(data);
        if (checkDumpFile(data)) {
            DumpMassageQueue.getInstance().addData(data);
        }
        afterAddDump(data);
    }
}
