/*
 * Logs the start, pause and stop hooks of an application domain at info level, each as "process: "
 * followed by the instrumented object's string form. Each hook comes in a before, after-completion
 * and after-exception form, and the exception forms pass the exception to the logger so its stack
 * trace is written with the message.
 */
package com.raltetix.fpm.instrumentation.instruments.application;

import org.apache.log4j.Logger;

public class LogApplicationDomainInstrument extends ApplicationDomainInstrumentSupport
                                            implements LogApplicationDomainInstrumentMBean {


	private static final long serialVersionUID = 6419277415431917946L;

	/**
	 * Static, so every instance shares one log4j logger named after this class.
	 */
	private static final Logger logger_ =
            Logger.getLogger(LogApplicationDomainInstrument.class);


    public void afterPauseCompletion() {

        // Every hook builds the same text, so the log line alone does not tell which hook fired.
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());

    }

    public void afterPauseException(Exception e) {
        // The exception is logged at info level, not error, as the throwable argument.
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString(), e);
    }

    public void afterStartCompletion() {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());
    }

    public void afterStartException(Exception e) {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString(), e);
    }

    public void afterStopCompletion() {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());
    }

    public void afterStopException(Exception e) {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString(), e);
    }

    public void beforePause() {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());
    }

    public void beforeStart() {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());
    }

    public void beforeStop() {
        logger_.info(new StringBuilder().append("process: ").append(this.getInstrumentedObject()) .toString());
    }
    
}
