/*
 * Tracks the latest run of a business process from its callbacks: onStart stores the triggering
 * event and marks it STARTED, and each commit or rollback outcome marks it STOPPED with a result.
 * The getters expose this state as strings or as a timestamp.
 */
package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.ExecutionResult;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.process.ExecutionState;

import java.util.Date;

/**
 * An Instrument used to monitor the status of a BusinessProcess
 * (STARTED - STOPPED).
 * It keeps track of the last execution of the BusinessProcess,
 * and the result of its execution.
 * 
 *
 */
public class BusinessProcessStatusMonitor
        extends BusinessProcessInstrumentSupport
        implements BusinessProcessStatusMonitorMBean {

	private static final long serialVersionUID = -5088601529634001054L;
	/**
	 * Starts as STOPPED, so getStatus never returns null before the first run.
	 */
	private ExecutionState status_ = ExecutionState.STOPPED;
    private Event lastEvent_;

    /**
     * Stays null until a commit or rollback outcome arrives, and getLastExecutionResult reports
     * null until then.
     */
    private ExecutionResult lastExecutionResult_;

    public void onStart(Event event) {
        lastEvent_ = event;
        status_ = ExecutionState.STARTED;
    }

    public void afterCommitCompletion() {
        status_ = ExecutionState.STOPPED;
        lastExecutionResult_ = ExecutionResult.SUCCEEDED;
    }

    public void afterCommitException(Throwable t) {
        status_ = ExecutionState.STOPPED;
        lastExecutionResult_ = ExecutionResult.FAILED;
    }

    /**
     * A completed rollback still counts as FAILED, since only afterCommitCompletion records
     * SUCCEEDED.
     */
    public void afterRollbackCompletion() {
        status_ = ExecutionState.STOPPED;
        lastExecutionResult_ = ExecutionResult.FAILED;
    }

    public void afterRollbackException(Throwable t) {
        status_ = ExecutionState.STOPPED;
        lastExecutionResult_ = ExecutionResult.FAILED;
    }

    public Event getLastEvent() {
        return lastEvent_;
    }

    public String getLastExecutionResult() {
        return lastExecutionResult_ == null ? null : lastExecutionResult_.toString();
    }

    public String getStatus() {
        return status_.toString();
    }

    /**
     * Null until onStart has recorded an event.
     */
    public Date getLastEventTimestamp() {
        return lastEvent_ == null ? null : lastEvent_.getTimestamp();
    }


}
