/*
 * Base for instrumentations of processes that can be started, paused and stopped, passing each
 * lifecycle step on to attached instruments. Each of the three operations has three notifications:
 * one before it, one after it completes, and one after it fails with an exception. Every notify
 * method builds an anonymous InstrumentNotifier, runs it over this instrumentation, and forwards
 * the call only to instruments that implement ControllableProcessInstrument, ignoring the rest.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.instrumentation.instruments.ControllableProcessInstrument;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.process.ControllableProcess;

/**
 * Declares no abstract methods itself; concrete subclasses such as EventProducerInstrumentation
 * add identity and JMX naming on top of these lifecycle hooks.
 */
public abstract class ControllableProcessInstrumentation<PROCESS_TYPE extends ControllableProcess>
		extends Instrumentation<PROCESS_TYPE>
{

	public ControllableProcessInstrumentation(PROCESS_TYPE instrumentedObject)
	{
		super(instrumentedObject);
	}

	public void notifyBeforeStart()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					// The cast to the parameterized interface is unchecked because instanceof can
					// test only the raw type, so the type argument is not verified at run time.
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.beforeStart();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterStartCompletion()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterStartCompletion();
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * The exception is a final parameter so the anonymous class can forward it unchanged to each
	 * matching instrument.
	 */
	public void notifyAfterStartException(final Exception exc)
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterStartException(exc);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Pause follows the same pattern as start: a before hook, then either a completion or an
	 * exception hook.
	 */
	public void notifyBeforePause()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.beforePause();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterPauseCompletion()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterPauseCompletion();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterPauseException(final Exception exc)
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterPauseException(exc);
				}
			}
		}.notifyInstruments(this);
	}

	/**
	 * Stop mirrors start and pause; after this the caller sends either notifyAfterStopCompletion
	 * or notifyAfterStopException.
	 */
	public void notifyBeforeStop()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.beforeStop();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterStopCompletion()
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterStopCompletion();
				}
			}
		}.notifyInstruments(this);
	}

	public void notifyAfterStopException(final Exception exc)
	{
		new InstrumentNotifier<PROCESS_TYPE>()
		{
			protected void notifyInstrument(Instrument<PROCESS_TYPE> instrument)
			{
				if (instrument instanceof ControllableProcessInstrument)
				{
					ControllableProcessInstrument<PROCESS_TYPE> cpInstrument = (ControllableProcessInstrument<PROCESS_TYPE>) instrument;
					cpInstrument.afterStopException(exc);
				}
			}
		}.notifyInstruments(this);
	}

}
