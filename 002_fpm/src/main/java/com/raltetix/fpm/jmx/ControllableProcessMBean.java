package com.raltetix.fpm.jmx;

public interface ControllableProcessMBean extends GenericMBean {

	/**
	 * Starts execution of the event production thread (if it was stopped).
	 */
	public void start() throws Exception;

	/**
	 * Stops execution of the event producer.
	 */
	public void stop() throws Exception;

	/**
	 * Pauses execution of the event producer.
	 */
	public void pause() throws Exception;

	/**
	 * @return true if the Event Producer is running (running or paused), false if it is stopped.
	 */
	public boolean isRunning();

	/**
	 * @return true if the Event Producer is stopped
	 */
	boolean isStopped();

	/**
	 * @return true if the Event Producer is paused
	 */
	boolean isPaused();

	/**
	 * @return The current state of the controllable process
	 * 			(running or paused or stopped).
	 */
	public String getExecutionState();

}
