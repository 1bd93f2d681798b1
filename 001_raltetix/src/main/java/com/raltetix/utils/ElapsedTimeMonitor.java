package com.raltetix.utils;

import java.util.concurrent.TimeUnit;

/**
 * The following class is used to monitor elapsed time spent in
 * portions of code.
 * 
 * To start and stop the monitor, call {@link #startMeasuring()}
 * and {@link #stopMeasuring()}. Calling {@link #stopMeasuring()}
 * without a running measurement has no effect.
 * 
 * The partial measurements are accumulated.
 *  
 *
 */
public class ElapsedTimeMonitor {


	/**
	 * The accumulation of all times
	 */
	private long cumulativeTime_=0;

	/**
	 * The number of samples
	 */
	private int samplesNumber_=0;


	/**
	 * The max time
	 */
	private long maxTime_=-1;

	/**
	 * The min time
	 */
	private long minTime_=-1;

	/**
	 * The start of the current sample
	 */
	private long startTime_;
	
	/**
	 * measuring flag
	 */
	boolean measuring_=false;

	/**
	 * time unit of this measurement
	 */
	private TimeUnit timeUnit_ = TimeUnit.MILLISECONDS;

	
	
	/**
	 * Start a measurement
	 * 
	 */
	public void startMeasuring ()	{
		measuring_=true;
		startTime_=System.nanoTime();
	}


	/**
	 * Stop a measurement
	 * 
	 */
	public void stopMeasuring ()	{
		if (measuring_)	{
			long elapsed=System.nanoTime()-startTime_;

			cumulativeTime_+=elapsed;
			samplesNumber_++;

			maxTime_=Math.max(maxTime_, elapsed);
			minTime_=(minTime_>0 ?
					Math.min(minTime_, elapsed) : elapsed);

			measuring_=false;
		}
	}
	

	/**
	 * Get cumulative time
	 * @return
	 */
	public long getCumulativeTime()	{
		return timeUnit_.convert(
								cumulativeTime_,
								TimeUnit.NANOSECONDS);
	}
	
	/**
	 * Get max time
	 * @return
	 */
	public long getMaxTime()	{
		return timeUnit_.convert(
								maxTime_,
								TimeUnit.NANOSECONDS);
	}
	
	/**
	 * Get min time
	 * @return
	 */
	public long getMinTime()	{
		return timeUnit_.convert(
								minTime_,
								TimeUnit.NANOSECONDS);
	}
	
	/**
	 * Get the number of samples taken
	 * @return
	 */
	public int getSamplesNumber()	{
		return samplesNumber_;
	}
	
	/**
	 * Get the average time measured 
	 * @return
	 */
	public double getAverageTime() {
		return getCumulativeTime()/(double)samplesNumber_;
	}
	

	/**
	 * Reset the monitor
	 *
	 */
	public void reset ()	{
		cumulativeTime_=0;
		maxTime_=-1;
		minTime_=-1;

		samplesNumber_=0;
	}


	public void setTimeUnit(TimeUnit timeUnit) {
		timeUnit_ = timeUnit;
		
	}
	
	
	@Override
	public String toString ()	{
		StringBuffer buffer=new StringBuffer();
		buffer.append("min time: ");
		buffer.append(getMinTime());
		
		buffer.append(" ");
		buffer.append(timeUnit_);
		
		buffer.append("\n");
		buffer.append("max time: ");
		buffer.append(getMaxTime());

		buffer.append(" ");
		buffer.append(timeUnit_);

		buffer.append("\n");
		buffer.append("avg time: ");
		buffer.append(getAverageTime());

		buffer.append(" ");
		buffer.append(timeUnit_);

		buffer.append("\n");
		buffer.append("no. of samples: ");
		buffer.append(getSamplesNumber());
		
		buffer.append("\n");
		buffer.append("cumulative time: ");
		buffer.append(getCumulativeTime());
		
		return buffer.toString();
	}


}
