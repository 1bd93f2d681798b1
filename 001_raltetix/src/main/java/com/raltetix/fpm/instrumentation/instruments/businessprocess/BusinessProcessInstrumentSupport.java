package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.instrumentation.InstrumentSupport;

/**
 * Base implementation of a {@link BusinessProcessInstrument}.
 * This class implements all methods
 * on a BusinessProcessInstrument as null methods, so subclasses are required
 * to override only those event callback methods they are interested in capturing.
 *
 */
public abstract class BusinessProcessInstrumentSupport extends
        InstrumentSupport<BusinessProcess>
        implements BusinessProcessInstrument {


    public void onStart(Event event) {
    }

    public void beforeCommit() {
    }

    public void afterCommitCompletion() {
    }

    public void afterCommitException(Throwable t) {
    }

    public void beforeRollback(Throwable cause) {
    }

    public void afterRollbackCompletion() {
    }

    public void afterRollbackException(Throwable t) {
    }

    public Class<?> appliesTo() {
        return BusinessProcess.class;
    }

    
}
