package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.instrumentation.instruments.Instrument;

/**
 * Interface for instruments to be used in Business Processes
 * 
 */
public interface BusinessProcessInstrument extends Instrument<BusinessProcess> {

    /**
     * Callback event point to notify this instrument
     * that the BusinessProcess associated to this instrument
     * has started due to an Event
     */
    public void onStart(Event event);

    /** Callback event point before commit */
    public void beforeCommit();

    /** Callback event point after a successful commit */
    public void afterCommitCompletion();

    /** Callback event point after a commit failure */
    public void afterCommitException(Throwable t);

    /** Callback event point before rollback */
    public void beforeRollback(Throwable t);

    /** Callback event point after a successful rollback */
    public void afterRollbackCompletion();

    /** Callback event point after a rollback failure */
    public void afterRollbackException(Throwable t);
    
}
