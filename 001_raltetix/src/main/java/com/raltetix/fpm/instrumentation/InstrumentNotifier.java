/*
 * Runs one timed notification pass over an instrumentation's instruments: snapshots the list under
 * its lock, then passes each enabled instrument to the subclass hook with the lock released.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.instrumentation.instruments.Instrument;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class InstrumentNotifier<INSTRUMENTED_TYPE>
{

	private static final Logger logger_ = Logger.getLogger(InstrumentNotifier.class);

	public void notifyInstruments(Instrumentation<INSTRUMENTED_TYPE> instrumentation)
	{
		instrumentation.getElapsedTimeMonitor().startMeasuring();
		// a copy taken under the instrumentation's lock, as instruments are added and removed over JMX
		Collection<Instrument<INSTRUMENTED_TYPE>> instruments;
		synchronized (instrumentation)
		{
			instruments = new ArrayList<Instrument<INSTRUMENTED_TYPE>>(instrumentation.getInstruments());
		}
		for (Instrument<INSTRUMENTED_TYPE> instrument : instruments)
		{
			if (instrument.isEnabled())
			{
				try
				{
					notifyInstrument(instrument);
				}
				catch (Throwable t)
				{
					// Logging instead of rethrowing lets the remaining instruments still be
					// notified.
					logger_.warn("Instrument " + instrument + " threw an exception", t);
				}
			}
		}
		// Reached even after instrument failures, because each notifyInstrument error is caught
		// inside the loop.
		instrumentation.getElapsedTimeMonitor().stopMeasuring();
	}

	/**
	 * Called once per enabled instrument in the snapshot, without the instrumentation's lock held.
	 */
	protected abstract void notifyInstrument(Instrument<INSTRUMENTED_TYPE> instrument);

}
