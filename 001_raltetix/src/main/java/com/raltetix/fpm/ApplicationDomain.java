/*
 * Abstract base for a controllable process that keeps three insertion-ordered registries keyed by
 * id (event producers, business processes and nested child domains) and drives start, pause and
 * stop across them. Each lifecycle call visits every member and collects all failures into one
 * ExceptionList before throwing, so one failing member does not stop the others from being tried.
 * The domain's own state changes only when nothing failed. Child domains read the execution
 * context of the topmost domain, and only a domain without a parent applies init params.
 * Subclasses fill the registries through the protected add methods and supply setInitParams and
 * init.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.process.ControllableProcess;
import com.raltetix.fpm.process.ExecutionState;
import com.raltetix.utils.ExceptionList;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The annotations declare a single model parameter, definition-file, mark that same name as the
 * definition-file parameter, and give the icon file names used for display.
 */
@ModelParams(
	@ModelParam(name="definition-file"))
@DefinitionFileParam("definition-file")
@NodeBeautifier(smallIcon="application_16.gif", largeIcon="application_32.gif")
public abstract class ApplicationDomain implements ControllableProcess
{
	private static final Logger logger_ = Logger.getLogger(ApplicationDomain.class);
	
	private String id_;
	private String notes_;
	/**
	 * Starts as STOPPED and is updated only at the end of a lifecycle call that collected no
	 * failures.
	 */
	private ExecutionState executionState_=ExecutionState.STOPPED;
	/**
	 * LinkedHashMap keeps insertion order, so lifecycle calls visit members in the order they were
	 * added. Putting an existing id again replaces the value but keeps its original position.
	 */
	private Map<String, EventProducer> eventProducers_;
	private Map<String, BusinessProcess> businessProcesses_;
	private Map<String, ApplicationDomain> subApplications_;
	/**
	 * Null marks a root domain, which changes both initialize and getExecutionContext.
	 */
	private ApplicationDomain parentApplicationDomain_;
	/**
	 * Read only on a root domain, because the getter delegates to the parent whenever one is set.
	 */
	private ExecutionContext executionContext_;
	
	public ApplicationDomain(String id)
	{
		this.id_ = id;
		eventProducers_ = new LinkedHashMap<String, EventProducer>();
		businessProcesses_ = new LinkedHashMap<String, BusinessProcess>();
		subApplications_ = new LinkedHashMap<String, ApplicationDomain>();
	}
	
	public String getId()
	{
		return id_;
	}
	
	public void setId(String id)
	{
		this.id_ = id;
	}

	@ConfigParam(required=false)
	public String getNotes()
	{
		return notes_;
	}
	
	public void setNotes(String notes)
	{
		this.notes_ = notes;
	}
	
	/**
	 * setInitParams runs only if no parent is linked yet, so a child must be added through
	 * addSubApplication before it is initialized. Any exception from either step, including
	 * ParseException, reaches the caller wrapped in a ConfigurationException.
	 */
	public void initialize() throws ConfigurationException
	{
		try
		{
			if (getParentApplicationDomain() == null)
			{
				setInitParams();
			}
			this.init();
		}
		catch(Exception exc)
		{
			throw new ConfigurationException(exc);
		}
	}
	
	protected abstract void setInitParams() throws ParseException;
	
	protected abstract void init() throws Exception;
	
	public void setParentApplicationDomain(ApplicationDomain domain)
	{
		parentApplicationDomain_ = domain;
	}
	
	public ApplicationDomain getParentApplicationDomain()
	{
		return parentApplicationDomain_;
	}
	
	/**
	 * Recurses up the parent chain. For a grandchild, the call passes through child to root and
	 * returns the root's field.
	 */
	public ExecutionContext getExecutionContext()
	{
		if (parentApplicationDomain_ != null)
		{
			return parentApplicationDomain_.getExecutionContext();
		}
		return executionContext_;
	}
	
	public void setExecutionContext(ExecutionContext executionContext)
	{
		executionContext_ = executionContext;
	}
	
	public ExecutionState getExecutionState()
	{
		return executionState_;
	}
	
	public boolean isPaused()
	{
		if (executionState_ == ExecutionState.PAUSED)
		{
			return true;
		}
		return false;
	}
	public boolean isRunning()
	{
		if (executionState_ == ExecutionState.STARTED)
		{
			return true;
		}
		return false;
	}
	public boolean isStopped()
	{
		if (executionState_ == ExecutionState.STOPPED)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * These views are backed by the live maps, so later additions show through. Modifying a view
	 * throws UnsupportedOperationException.
	 */
	public Map<String, EventProducer> getEventProducers()
	{
		return Collections.unmodifiableMap(eventProducers_);
	}

	public Map<String, BusinessProcess> getBusinessProcesses()
	{
		return Collections.unmodifiableMap(businessProcesses_);
	}

	public Map<String, ApplicationDomain> getSubApplicationDomains()
	{
		return Collections.unmodifiableMap(subApplications_);
	}
	
	/**
	 * The key is the producer's id at the time it is added. A producer with an existing id
	 * replaces the earlier entry, and the replaced producer keeps its domain reference.
	 */
	protected void addEventProducer(EventProducer<?> eventProducer)
	{
		eventProducers_.put(eventProducer.getId(), eventProducer);
		eventProducer.setApplicationDomain(this);
	}
	
	/**
	 * The id is read again at removal, and the domain reference is cleared even when no entry
	 * matched.
	 */
	protected void removeEventProducer(EventProducer<?> eventProducer)
	{
		eventProducers_.remove(eventProducer.getId());
		eventProducer.setApplicationDomain(null);
	}
	
	/**
	 * A null result means nothing was registered under that id, so there is nothing to detach.
	 */
	protected void removeEventProducer(String eventProducerId)
	{
		EventProducer eventProducer = eventProducers_.remove(eventProducerId);
		if (eventProducer != null)
		{
			eventProducer.setApplicationDomain(null);
		}
	}

	protected EventProducer getEventProducer(String eventProducerId)
	{
		return eventProducers_.get(eventProducerId);
	}
	
	protected void addBusinessProcess(BusinessProcess businessProcess)
	{
		businessProcesses_.put(businessProcess.getId(), businessProcess);
		businessProcess.setApplicationDomain(this);
	}
	
	protected void removeBusinessProcess(String processId)
	{
		BusinessProcess process = businessProcesses_.remove(processId);
		if (process != null)
		{
			process.setApplicationDomain(null);
		}
	}
	
	protected BusinessProcess getBusinessProcess(String businessProcessId)
	{
		return businessProcesses_.get(businessProcessId);
	}
	
	/**
	 * Setting the parent link is what makes the child skip setInitParams and use this domain's
	 * execution context.
	 */
	protected void addSubApplication(ApplicationDomain subApplication)
	{
		subApplications_.put(subApplication.getId(), subApplication);
		subApplication.setParentApplicationDomain(this);
	}
	
	protected void removeSubApplication(String applicationId)
	{
		ApplicationDomain subApplication = subApplications_.remove(applicationId);
		if (subApplication != null)
		{
			subApplication.setParentApplicationDomain(null);
		}
	}
	
	protected ApplicationDomain getSubApplication(String subApplicationId)
	{
		return subApplications_.get(subApplicationId);
	}
	
	/**
	 * Producers start before child domains, and each child recursively starts its own producers
	 * and children.
	 */
	public void start() throws Exception
	{
		logger_.info("Starting "+getId()+" application domain");
		ExceptionList exceptions = new ExceptionList("Exception starting event producers");
		for(EventProducer eventProducer : eventProducers_.values())
		{
			logger_.info("Starting event producer '"+eventProducer.getId()+"'");
			try
			{
				eventProducer.start();
				logger_.info("Event producer '"+eventProducer.getId()+"' started");
			}
			catch(Exception exc)
			{
				logger_.error("Error starting event producer '"+eventProducer.getId()+"'", exc);
				exceptions.add(new Exception("Error starting event producer '"+eventProducer.getId()+"'", exc));
			}
		}
		// A child's ExceptionList is merged with addAll so that nested failures sit at one level.
		// Any other exception is wrapped with the child's id.
		for(ApplicationDomain subApp : this.getSubApplicationDomains().values())
		{
			try
			{
				subApp.start();
			}
			catch(ExceptionList exc)
			{
				logger_.error("Error starting application domain '"+subApp.getId()+"'", exc);
				exceptions.addAll(exc);
			}
			catch(Exception exc)
			{
				logger_.error("Error starting application domain '"+subApp.getId()+"'", exc);
				exceptions.add(new Exception("Error starting application domain '"+subApp.getId()+"'", exc));
			}
		}
		// On failure the exceptions are thrown and the state stays as it was, while members that
		// did start are left running.
		if (!exceptions.isEmpty())
			throw exceptions;
		this.executionState_ = ExecutionState.STARTED;
		logger_.info("Application domain "+getId()+" successfully started");
	}
	
	/**
	 * The order is producers, then business processes, then child domains.
	 */
	public void stop() throws Exception
	{
		logger_.info("Stopping " + getId() + " application domain...");
		
		ExceptionList exceptions = new ExceptionList("Exceptions during shutdown");
		
		for(EventProducer eventProducer : eventProducers_.values())
		{
			logger_.info("Stopping event producer '"+eventProducer.getId()+"'...");
			try
			{
				eventProducer.stop();
				logger_.info("Event producer '"+eventProducer.getId()+"' stopped");
			}
			catch(Exception exc)
			{
				logger_.error("Error stopping event producer '"+eventProducer.getId()+"'", exc);
				exceptions.add(new Exception("Error stopping event producer '"+eventProducer.getId()+"'", exc));
			}
		}
		for(BusinessProcess businessProcess : businessProcesses_.values())
		{
			logger_.info("Shutting down business process '"+businessProcess.getId()+"'...");
			// This call is outside any try block, so an exception here propagates at once.
			// Remaining processes and children are not stopped, and the producer errors collected
			// so far are not thrown.
			businessProcess.shutdown();
			logger_.info("Process '"+businessProcess.getId()+"' shutdown complete");
		}
		for(ApplicationDomain subApp : this.getSubApplicationDomains().values())
		{
			try
			{
				subApp.stop();
			}
			catch(ExceptionList exc)
			{
				logger_.error("Error stopping application domain '"+subApp.getId()+"'", exc);
				exceptions.addAll(exc);
			}
			catch(Exception exc)
			{
				logger_.error("Error stopping application domain '"+subApp.getId()+"'", exc);
				exceptions.add(new Exception("Error stopping application domain '"+subApp.getId()+"'", exc));
			}
		}
		if (!exceptions.isEmpty())
			throw exceptions;

		this.executionState_ = ExecutionState.STOPPED;
		logger_.info(getId()+" application domain successfully stopped");
	}
	
	/**
	 * Only producers and child domains are paused; business processes are not called.
	 */
	public void pause() throws Exception
	{
		logger_.info("Pausing "+getId()+" application domain");
		ExceptionList exceptions = new ExceptionList("Exception pausing event producers");
		for(EventProducer eventProducer : eventProducers_.values())
		{
			logger_.info("Pausing event producer '"+eventProducer.getId()+"'");
			try
			{
				eventProducer.pause();
				logger_.info("Event producer '"+eventProducer.getId()+"' paused");
			}
			catch(Exception exc)
			{
				logger_.error("Error pausing event producer '"+eventProducer.getId()+"'", exc);
				exceptions.add(new Exception("Error pausing event producer '"+eventProducer.getId()+"'", exc));
			}
		}
		for(ApplicationDomain subApp : this.getSubApplicationDomains().values())
		{
			try
			{
				subApp.pause();
			}
			catch(ExceptionList exc)
			{
				logger_.error("Error pausing application domain '"+subApp.getId()+"'", exc);
				exceptions.addAll(exc);
			}
			catch(Exception exc)
			{
				logger_.error("Error pausing application domain '"+subApp.getId()+"'", exc);
				exceptions.add(new Exception("Error pausing application domain '"+subApp.getId()+"'", exc));
			}
		}
		if (!exceptions.isEmpty())
			throw exceptions;
		// Reached only when every producer and child paused without error.
		this.executionState_ = ExecutionState.PAUSED;
		logger_.info(getId()+" application domain successfully paused");
	}

	/**
	 * Wraps a node so it can be registered wherever an EventListener is expected.
	 */
	protected static <EVENT_TYPE extends Event> EventListener<EVENT_TYPE> getEventListenerAdapter(OutputConnectable<EVENT_TYPE> node)
	{
		return new EventListenerAdapter<EVENT_TYPE>(node);
	}
	
	private static class EventListenerAdapter<MESSAGE_TYPE extends Event> implements EventListener<MESSAGE_TYPE>
	{
		private OutputConnectable<MESSAGE_TYPE> node_;
		public EventListenerAdapter(OutputConnectable<MESSAGE_TYPE> node)
		{
			this.node_ = node; 
		}
		
		/**
		 * Each event is passed straight to the node, and any exception from process propagates to
		 * whoever delivered the event.
		 */
		public void onEvent(MESSAGE_TYPE message) throws Exception
		{
			node_.process(message);
		}
	}
}
