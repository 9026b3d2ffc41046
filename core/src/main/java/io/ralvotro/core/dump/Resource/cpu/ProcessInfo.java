package io.ralvotro.core.dump.Resource.cpu;

/**
 * Name and pid of one running process of the app.
 */
public class ProcessInfo {
    public String processName;
    public int pid;

    public ProcessInfo(String processName, int pid) {
        this.processName = processName;
        this.pid = pid;
    }
}
