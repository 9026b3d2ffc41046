/*
 * Holds one on/off switch per log category and answers, through isSetLog, whether the category
 * named by a Type value should print. Every switch starts as true, and callers clear the public
 * fields to silence categories.
 */
package io.ralvotro.core.util;

public class LogOption {
	
	/**
	 * Private and assigned only here, so ALWAYS reports true.
	 */
	private Boolean printAlways = true;

	/**
	 * These are boxed Booleans, so setting one to null makes isSetLog throw NullPointerException
	 * when it unboxes that flag.
	 */
	public Boolean printSocketLog = true;
    public Boolean printResourceLog = true;
    public Boolean printEventLog = true;
    public Boolean printRenderLog = true;
    public Boolean printProcessLog = true;
    public Boolean printDataDumpLog = true;
    public Boolean printDataUploadLog = true;

    public Boolean printLifeCycleLog = true;
    public Boolean printInitLog = true;
    public Boolean printActivityLog = true;
    public Boolean printCpuLog = true;
    public Boolean printMemoryLog = true;
    public Boolean printNetworkLog = true;
    public Boolean printStacktraceLog = true;
    public Boolean printStatisticsLog = true;
    
    public Boolean printSystemServiceLog = true;
    public Boolean printMonitorLog = true;

    public Boolean printFragmentLog = true;
    
    /**
     * Most values map to one flag; BEHAVIOR and DUMP_SIZE have no flag of their own.
     */
    public enum Type {
        ALL, ALWAYS, INIT, SOCKET, RESOURCE, EVENT, RENDER, PROCESS, DATA_DUMP, DATA_UPLOAD, LIFE_CYCLE, ACTIVITY, CPU, MEMORY, NETWORK, STACKTRACE, STATISTICS, SYSTEM_SERVICE, MONITOR, FRAGMENT, BEHAVIOR, DUMP_SIZE
    }
    
    public LogOption() {
		
	}
    
    /**
     * Returns the flag matching the given type, or a conjunction for ALL.
     */
    public boolean isSetLog(Type type) {
    	switch(type) {
    	// ALL is true only when every listed flag is true, so clearing printCpuLog makes it false.
    	// printDataDumpLog and printMonitorLog are not in the list, so clearing either still
    	// leaves ALL true.
    	case ALL :
    		return this.printInitLog
    				&& this.printSocketLog
		    		&& this.printResourceLog
		    		&& this.printEventLog
		    		&& this.printRenderLog
		    		&& this.printProcessLog
		    		&& this.printDataUploadLog
		    		&& this.printLifeCycleLog
		    		&& this.printActivityLog
		    		&& this.printCpuLog
		    		&& this.printMemoryLog
		    		&& this.printNetworkLog
		    		&& this.printStacktraceLog
		    		&& this.printStatisticsLog
		    		&& this.printSystemServiceLog
		    		&& this.printFragmentLog;
    	case ALWAYS:
    		return this.printAlways;
    		
    	case INIT:
        	return this.printInitLog;
        case SOCKET :
        	return this.printSocketLog;
        case RESOURCE :
        	return this.printResourceLog;
        case EVENT :
        	return this.printEventLog;
        case RENDER :
        	return this.printRenderLog;
        case PROCESS :
        	return this.printProcessLog;
        case DATA_DUMP :
        	return this.printDataDumpLog;
        case DATA_UPLOAD :
        	return this.printDataUploadLog;
        case LIFE_CYCLE :
        	return this.printLifeCycleLog;
        case ACTIVITY :
        	return this.printActivityLog;
        case CPU :
        	return this.printCpuLog;
        case MEMORY :
        	return this.printMemoryLog;
        case NETWORK :
        	return this.printNetworkLog;
        case STACKTRACE :
        	return this.printStacktraceLog;
        case STATISTICS :
        	return this.printStatisticsLog;
        case SYSTEM_SERVICE :
        	return this.printSystemServiceLog;
        case MONITOR :
        	return this.printMonitorLog;
        case FRAGMENT :
        	return this.printFragmentLog;
        // Reached by BEHAVIOR and DUMP_SIZE, which therefore always report true.
        default :
        	return true;
        }
    }
}
