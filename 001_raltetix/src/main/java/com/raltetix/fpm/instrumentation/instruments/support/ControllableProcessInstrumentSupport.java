/*
 * Base class for instruments on controllable processes. It reports ControllableProcess as the type
 * it applies to and gives every start, stop and pause hook an empty body, so subclasses override
 * only the hooks they need.
 */
package com.raltetix.fpm.instrumentation.instruments.support;

import com.raltetix.fpm.instrumentation.InstrumentSupport;
import com.raltetix.fpm.instrumentation.instruments.ControllableProcessInstrument;
import com.raltetix.fpm.process.ControllableProcess;

public abstract class ControllableProcessInstrumentSupport<T extends ControllableProcess> extends
		InstrumentSupport<T> implements ControllableProcessInstrument<T> {
	/**
	 * Returns ControllableProcess itself, whatever T is bound to.
	 */
	@Override
	public Class<ControllableProcess> appliesTo() {
		return ControllableProcess.class;
	}

	public void beforeStart() {
	}

	public void afterStartCompletion() {
	}

	public void afterStartException(Exception e) {
	}

	public void beforeStop() {
	}

	public void afterStopCompletion() {
	}

	public void afterStopException(Exception e) {
	}

	public void beforePause() {
	}

	public void afterPauseCompletion() {
	}

	public void afterPauseException(Exception e) {
	}
}
