package io.ralvotro.core.crash.data;

/**
 * <p>
 * Model class for CallStackData.<br/>
 * ex) The data defined in this class depends on {@link java.lang.Throwable}<br/>
 * \tat android.os.Handler.dispatchMessage(Handler.java:107)<br/>
 * \tat java.lang.ThreadGroup.uncaughtException(ThreadGroup.java)<br/>
 * \tat java.lang.ThreadGroup.uncaughtException(ThreadGroup.java:693)<br/>
 * \tat java.lang.ThreadGroup.uncaughtException(ThreadGroup.java:690)<br/>
 * \tat java.lang.Thread.dispatchUncaughtException(Thread.java:1965)<br/>
 * </p>
 */
public class CallStackData {

    /**
     * One record per stack frame like those in the example above. Fields are public and set
     * directly, so unset ones stay null or 0.
     */
    public String className;
    public String errorName;
    public int lineNum;
    public String activityName; /*Activity that generated the error*/
}
