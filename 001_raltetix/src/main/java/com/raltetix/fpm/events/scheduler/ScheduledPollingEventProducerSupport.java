package com.raltetix.fpm.events.scheduler;

import com.raltetix.fpm.FPMUtils;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventProducerSupport;
import com.raltetix.fpm.jmx.ApplicationDomainWrapper;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.process.ExecutionState;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.reflect.Type;

import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.StatefulJob;

/**
 * An EventProducer polling every poll interval on the runtime's Quartz scheduler.
 * Subclasses take a snapshot in {@link #beforeStart()} and fire their events from {@link #poll(String)}.
 * An instance registers itself as MBean when started and unregisters itself when stopped;
 * {@link #forcePoll(String)} polls at once.
 */
public abstract class ScheduledPollingEventProducerSupport<T extends Event> extends EventProducerSupport<T>
		implements ScheduledPollingEventProducerSupportMBean {
	private static final String PRODUCER = "producer";
	private long pollInterval_ = 10000;
	private String categoryDisplayName_ = "Scheduled";

	public ScheduledPollingEventProducerSupport(final String id) {
		super(id);
	}

	/**
	 * Called when the producer starts, before the first poll.
	 */
	protected abstract void beforeStart();

	/**
	 * Looks for what happened since the last poll and fires the events.
	 * 
	 * @param userId the user of the events
	 */
	protected abstract void poll(String userId);

	@Override
	public synchronized void start() throws Exception {
		// Only a stopped producer is set up. A paused one only has its job resumed, and a started
		// one only has its state set again, so a second start never schedules a second job.
		if (isStopped()) {
			// The snapshot is taken before the job is scheduled, so the first poll compares
			// against it.
			beforeStart();
			MBeanManager.getInstance().registerMBean(this);
			JobDetail job = new JobDetail(getJobName(), null, PollJob.class);
			// PollJob reads the producer back from the job data map under this key.
			job.getJobDataMap().put(PRODUCER, this);
			// With no start time the trigger fires at once and then every pollInterval_
			// milliseconds. The interval is read only here, so a new value applies at the next
			// start from stopped.
			getScheduler().scheduleJob(job, new SimpleTrigger(getJobName(), null, SimpleTrigger.REPEAT_INDEFINITELY, pollInterval_));
		} else if (isPaused()) {
			getScheduler().resumeJob(getJobName(), null);
		}
		setExecutionState(ExecutionState.STARTED);
	}

	@Override
	public synchronized void pause() throws Exception {
		// A stopped producer is started first so that there is a job to pause. Its STARTED state
		// is then replaced by PAUSED.
		if (isStopped()) {
			start();
		}
		getScheduler().pauseJob(getJobName(), null);
		setExecutionState(ExecutionState.PAUSED);
	}

	@Override
	public synchronized void stop() throws Exception {
		// The state changes under the producer's lock, so a PollJob waiting on that lock sees that
		// the producer is no longer running.
		setExecutionState(ExecutionState.STOPPED);
		getScheduler().deleteJob(getJobName(), null);
		MBeanManager.getInstance().unregisterMBean(this);
	}

	public synchronized void forcePoll(String eventType) {
		// This resolves the event type T of the concrete subclass.
		Type type = ReflectionUtils.resolveTypeVariable(getClass(), ScheduledPollingEventProducerSupport.class.getTypeParameters()[0]);
		// A null or empty eventType polls for any type. Otherwise it must equal the simple name of
		// T, for example "FileDeletedEvent", or nothing is polled.
		if (isRunning() && (StringUtils.isEmpty(eventType) || ((Class<?>) type).getSimpleName().equals(eventType))) {
			poll(getId());
		}
	}

	private Scheduler getScheduler() {
		return getApplicationDomain().getExecutionContext().getScheduler();
	}

	private String getJobName() {
		// The job and its trigger share this name in the default (null) group, and pause, resume
		// and delete look the job up by it.
		return FPMUtils.getUniquePath(this);
	}

	/**
	 * The job the scheduler runs at each poll interval. It holds the producer as start, pause and stop do,
	 * so that no poll fires events once pause or stop has returned.
	 */
	public static class PollJob implements StatefulJob {
		public void execute(JobExecutionContext context) {
			ScheduledPollingEventProducerSupport<?> producer = (ScheduledPollingEventProducerSupport<?>) context.getMergedJobDataMap().get(PRODUCER);
			// This is the same lock that start, pause and stop hold, so a poll never overlaps a
			// state change.
			synchronized (producer) {
				if (producer.isRunning()) {
					producer.poll(producer.getId());
				}
			}
		}
	}

	@ConfigParam(required = false, defaultValue = "10000", description = "milliseconds between two polls")
	public long getPollInterval() {
		return pollInterval_;
	}

	public void setPollInterval(long pollInterval) {
		pollInterval_ = pollInterval;
	}

	public String getCategoryName() {
		return "Scheduled";
	}

	@ConfigParam(required = false, defaultValue = "Scheduled")
	public String getCategoryDisplayName() {
		return categoryDisplayName_;
	}

	public void setCategoryDisplayName(final String categoryDisplayName) {
		categoryDisplayName_ = categoryDisplayName;
	}

	public String getTypeName() {
		return "ScheduledEventProducer";
	}

	public ObjectName getParentObjectName() {
		return MBeanManager.getInstance().createObjectName(ApplicationDomainWrapper.getWrapper(getApplicationDomain()));
	}
}
