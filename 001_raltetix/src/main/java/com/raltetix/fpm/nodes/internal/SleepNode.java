/*
 * Pauses the calling thread for a configurable number of milliseconds and then returns the
 * incoming message unchanged, so it delays a flow without altering any data.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

@NodeBeautifier(description = "Delay", category = "Information Flow", smallIcon = "../icons/clock_16.gif", largeIcon = "../icons/clock_32.gif")
public class SleepNode<T> extends SingleExitInternalNodeSupport<T, T> {

	private long delay_ = 1000;

	@Override
	protected T perform(T message) throws Exception {
		// This blocks the thread that calls perform, and a negative delay makes Thread.sleep throw
		// IllegalArgumentException.
		Thread.sleep(delay_);
		return message;
	}

	@ConfigParam(description = "delay time", required = false, defaultValue = "1000")
	public long getDelay() {
		return delay_;
	}

	public void setDelay(long delay) {
		delay_ = delay;
	}

}
