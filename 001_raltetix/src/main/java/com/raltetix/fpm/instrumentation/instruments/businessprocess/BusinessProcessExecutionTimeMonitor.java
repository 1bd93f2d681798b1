package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.events.Event;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * An Instrument used to monitor the execution time of the business
 * processes. It keeps track of the time in miliseconds that has
 * taken a business process to complete from the moment it received
 * a Event to the moment it commited or rolled back.
 * It keeps track of all execution times so they can be requested in 
 * a remote manner (also the mean)
 *
 */
public class BusinessProcessExecutionTimeMonitor
        extends BusinessProcessInstrumentSupport
        implements BusinessProcessExecutionTimeMonitorMBean {

	private static final long serialVersionUID = 2858254523648626312L;
	private long startTime_ = -1;
    private List<Long> executionTimes_ = Collections.synchronizedList(new LinkedList<Long>());

    public void onStart(Event event) {
        startTime_ = System.currentTimeMillis();
    }

    public void afterCommitCompletion() {
        // Every commit or rollback outcome records a time, measured from the latest onStart.
        executionTimes_.add(System.currentTimeMillis() - startTime_);
    }

    public void afterCommitException(Throwable e) {
        executionTimes_.add(System.currentTimeMillis() - startTime_);
    }

    public void afterRollbackCompletion() {
        executionTimes_.add(System.currentTimeMillis() - startTime_);
    }

    public void afterRollbackException(Throwable e) {
        executionTimes_.add(System.currentTimeMillis() - startTime_);
    }

    public List<Long> getExecutionTimes() {
        // Returns the live list itself, so callers iterating it should synchronize on it.
        return this.executionTimes_;
    }

    public long getMeanExecutionTime() {
        // -1 means no execution has been recorded yet, and avoids dividing by zero.
        if (executionTimes_.isEmpty()) return -1;
                    
        long sum = 0;

        // The synchronized list only guards single calls, so iteration must hold its lock or a
        // concurrent add can break it.
        synchronized (executionTimes_) {
            for (Long l : executionTimes_) {
                sum += l;
            }

            // Integer division truncates: times 3 and 4 give 7 / 2 = 3 ms.
            return sum / executionTimes_.size();
        }
    }

    public void clear() {
        executionTimes_.clear();
    }

    
}
