package com.raltetix.fpm.instrumentation.instruments;

import com.raltetix.fpm.process.ControllableProcess;

/**
 * Interface on a instrument to be used in {@link ControllableProcess}es
 * by the instrument 
 *
 * @param <T> Type of the ControllableProcess that an Instrument can be
 * installed on.
 * @see ControllableProcess
 */
public interface ControllableProcessInstrument<T extends ControllableProcess> extends
        Instrument<T> {

    /** Callback event point before a ControllableProcess is started */
    public void beforeStart();

    /** Callback event point after a ControllableProcess is started */
    public void afterStartCompletion();

    /** Callback event point after a ControllableProcess start failure */
    public void afterStartException(Exception e);

    /** Callback event point before a ControllableProcess is stopped */
    public void beforeStop();

    /** Callback event point after a ControllableProcess is stopped */
    public void afterStopCompletion();

    /** Callback event point after a ControllableProcess stop failure */
    public void afterStopException(Exception e);

    /** Callback event point before a ControllableProcess is paused */
    public void beforePause();

    /** Callback event point after a ControllableProcess is paused */
    public void afterPauseCompletion();

    /** Callback event point after a ControllableProcess pause failure */
    public void afterPauseException(Exception e);
    
}
