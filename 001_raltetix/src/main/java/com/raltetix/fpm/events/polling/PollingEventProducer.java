package com.raltetix.fpm.events.polling;

import com.raltetix.fpm.events.EventProducerSupport;
import com.raltetix.fpm.process.ExecutionState;

/**
 * The polling event producer periodically triggers a PollingEvent to the
 * process, every poll interval milliseconds.
 */
public class PollingEventProducer extends EventProducerSupport<PollingEvent> {
	private long pollInterval_;
	private volatile Poller poller_;
	
	public PollingEventProducer(final String id) {
		this(id, 3000);
	}
	
	public PollingEventProducer(final String id, final long pollInterval) {
		super(id);
		pollInterval_ = pollInterval;
	}

	/**
	 * Starts PollingEventProducer. If in stopped status, spawns the poller thread,
	 * otherwise just sets the running status.
	 */
	@Override
	public void start() {
		boolean stopped = isStopped();
		// The state is set before the thread starts, so the new Poller does not see STOPPED and
		// exit at once.
		setExecutionState(ExecutionState.STARTED);
		if(stopped) {
			poller_ = new Poller();
			new Thread(poller_).start();
		}
		synchronized (this) {
			// Wakes a poller waiting out its interval or parked while paused.
			notify();
		}
	}

	@Override
	public void stop() {
		setExecutionState(ExecutionState.STOPPED);
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void pause() {
		boolean stopped = isStopped();
		setExecutionState(ExecutionState.PAUSED);
		// From stopped a poller is still spawned, but it only waits until start wakes it.
		if(stopped) {
			poller_ = new Poller();
			new Thread(poller_).start();
		} else {
			if(isRunning()) {
				synchronized (this) {
					notify();
				}
			}
		}
	}

	private PollingEvent createEvent() {
		return new PollingEvent(this);
	}
	
	
	public long getPollInterval() {
		return pollInterval_;
	}
	
	public void setPollInterval(final long pollInterval) {
		pollInterval_ = pollInterval;
	}
	
	private class Poller implements Runnable {
		public void run() {
			// A poller left over from an earlier start also exits once a newer one replaces
			// poller_.
			while(!isStopped() && poller_ == this) {
				try {
					// waits on the producer's monitor so that stop() and pause() can wake it up
					if(isPaused()) {
						synchronized (PollingEventProducer.this) {
							if(isPaused())
								PollingEventProducer.this.wait();
						}
					} else {
						fireEvent(createEvent());						
					}
					synchronized (PollingEventProducer.this) {
						// A pollInterval_ of 0 makes this wait until notified, so no further
						// events fire until start, stop or pause is called.
						PollingEventProducer.this.wait(pollInterval_);
					}
				} catch(InterruptedException exc) {
					// An interrupt is only printed; the loop keeps polling.
					exc.printStackTrace();
				}
			}
		}
	}
}
