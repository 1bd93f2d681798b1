package com.raltetix.fpm.process;

/**
 * An asynchronous process that can be controlled
 * with methods such as <code>pause()</code>, <code>start()</code>
 * and <code>stop()</code>.
 */
public interface ControllableProcess {
	
	/**
	 * Start the process. The first start command is referred to
	 * the life cycle start of the process (i.e. to the <b>initialization</b>
	 * cycle). The meaning of subsequent start mut be intended as
	 * the resume from a paused state.
	 * @throws Exception
	 */
	void start() throws Exception;
	/**
	 * Stops the process definitively. This method shall be called
	 * only when the <code>terminate()</code> method must be invoked.
	 * This implies that a process cannot be restarted.
	 * @throws Exception
	 */
	void stop() throws Exception;
	/**
	 * Pause the process by interrupting the editable process execution. If
	 * the process is in not-running state nothing is executed.<br/>
	 * Any call to this method makes ineffective any previous call to
	 * <code>start()</code>.
	 * @throws Exception
	 */
	void pause() throws Exception;
	/**
	 * Returns a flag indicating the current state of execution
	 * @return <code>true</code> if the scheduler is running
	 */
	boolean isRunning();
	
	/***
	 * Returns a flag indicating if the jobs are paused.
	 */
	boolean isPaused();
	
	/***
	 * Returns a flag indicating if the jobs are stopped.
	 */
	boolean isStopped();
	
	/**
	 * Return the current execution state.
	 */
	ExecutionState getExecutionState();
    
}
