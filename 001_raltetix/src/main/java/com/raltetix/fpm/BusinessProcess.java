package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessEndEventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessExceptionEventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessExceptionOutputEvent;
import com.raltetix.fpm.events.processevents.BusinessProcessOutputEvent;
import com.raltetix.fpm.instrumentation.BusinessProcessInstrumentation;
import com.raltetix.fpm.instrumentation.InstrumentationManager;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.fpm.resources.ResourcesManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Superclass di tutti i processi contenente una serie di funzionalità che
 * permettono di costruire e gestire un processo.
 * </p>
 * I processi concreti dovranno estendere questa classe
 * ed implementare il metodo {@link #init()}.
 */
@ModelParams(
{
	@ModelParam(name="excludeFromBuild",type=Boolean.class),	
	@ModelParam(name="definition-file")
})
@DefinitionFileParam("definition-file")
@NodeBeautifier(
	smallIcon="bp_16.gif",
	largeIcon="bp_32.gif")
public abstract class BusinessProcess 
{
	private static final Logger logger = Logger.getLogger(BusinessProcess.class);
	
	//id del processo
	private String id_;
	
	private String notes_;
	
	//nodi facenti parte del processo
	private Map<String,Node> nodes_;
	
	//inputs e output del processo
	private Map<String, BusinessProcessInput<?>> inputs_;
	private Map<String, BusinessProcessExceptionInput<?>> exceptionInputs_;
	private Map<String, BusinessProcessOutput<?>> outputs_;
	private Map<String, BusinessProcessExceptionOutput<?>> excOutputs_;

	private Map<String,BusinessProcess> subProcesses_;
	
	//applicationDomain di riferimento per il processo
	private ApplicationDomain applicationDomain_;

	private BusinessProcessEndEventProducer endEventProducer_;
	private BusinessProcessExceptionEventProducer excEventProducer_;
	
	private BusinessProcessExceptionOutput<Object> defaultExceptionOutput_;
	
	private String userID_;

	private Map<String,Object> businessProcessContext_;
	
	//data di inizio processo: impostata all'avvio del processo
	private Date processStartTime_;
	private boolean isBusy_;
	private Event event_ = null;
	private DefaultStopperNode defaultStopperNode_;
	
	/*
	 * Processo padre. Valorizzato solo se il processo è un sottoprocesso
	 * all'interno di un altro processo
	 */
	private BusinessProcess parentProcess_;
	
	public BusinessProcess(String id)
	{
		super();
		id_ = id;
		nodes_ = new HashMap<String, Node>();
		subProcesses_ = new HashMap<String,BusinessProcess>();
		inputs_ = new HashMap<String, BusinessProcessInput<?>>();
		exceptionInputs_ = new HashMap<String, BusinessProcessExceptionInput<?>>();
		outputs_ = new HashMap<String, BusinessProcessOutput<?>>();
		excOutputs_ = new HashMap<String, BusinessProcessExceptionOutput<?>>();
		endEventProducer_ = new BusinessProcessEndEventProducer(this,"end");
		excEventProducer_ = new BusinessProcessExceptionEventProducer(this,"exc");
		businessProcessContext_ = new HashMap<String,Object>();
		defaultStopperNode_ = new DefaultStopperNode();
		defaultStopperNode_.setBusinessProcess(this);
		defaultStopperNode_.setId("Process "+id+" default stopper node");
		defaultExceptionOutput_ = addExceptionOutput("exc", Object.class);
	}
	
	/**
	 * Adds a business process output to this business process. 
	 * The output is not added into the node map, but only into the 
	 * outputs list.
	 * 
	 * @param <T> the business process message type
	 * @param id the id of the output node
	 * @param type the field avoid compilation error
	 * @return the BusinessProcessOutput listed by the node.
	 */
	protected <T> BusinessProcessOutput<T> addOutput(String id,Class<T> type) 
	{
		BusinessProcessOutput<T> output = Interceptors.createBusinessProcessOutput();
		output.setBusinessProcess(this);
		output.setId(id);
		output.init();
		
		outputs_.put(id, output);
		return output;
	}
	
	/**
	 * Adds a business process exception output to this business process. 
	 * The output is not added into the node map, but only into the 
	 * exception outputs list.
	 * 
	 * @param <T> the business process message type
	 * @param id the id of the output node
	 * @param type the field avoid compilation error
	 * @return the BusinessProcessExceptionOutput listed by the node.
	 */
	protected <T> BusinessProcessExceptionOutput<T> addExceptionOutput(String id,Class<T> type) 
	{
		BusinessProcessExceptionOutput<T> output = Interceptors.createBusinessProcessExceptionOutput();
		output.setBusinessProcess(this);
		output.setId(id);
		output.init();
		
		excOutputs_.put(id, output);
		return output;
	}
	
	/**
	 * Adds a business process input to this business process. 
	 * The input is not added into the node map, but only into the 
	 * inputs list.
	 * 
	 * @param <T> the business process message type
	 * @param id the id of the input node
	 * @param type the field avoid compilation error
	 * @return the BusinessProcessInput listed by the node.
	 */
	protected<T> BusinessProcessInput<T> addInput(String id,Class<T> type) 
	{
		BusinessProcessInput<T> input = Interceptors.createBusinessProcessInput(type);
		input.setBusinessProcess(this);
		input.setId(id);
		
		inputs_.put(id, input);
		return input;
	}
	
	/**
	 * Adds a business process exception input to this business process. 
	 * The input is not added into the node map, but only into the 
	 * exception inputs list.
	 * 
	 * @param <T> the business process message type
	 * @param id the id of the input node
	 * @param type the field avoid compilation error
	 * @return the BusinessProcessExceptionInput listed by the node.
	 */
	protected<T> BusinessProcessExceptionInput<T> addExceptionInput(String id,Class<T> type) 
	{
		BusinessProcessExceptionInput<T> input = Interceptors.createBusinessProcessExceptionInput(type);
		input.setBusinessProcess(this);
		input.setId(id);
		
		exceptionInputs_.put(id, input);
		return input;
	}
	
	/**
	 * Metodo invocato durante l'inizializzazione del processo. Ogni sottoclasse dovrà implementare
	 * {@link #init()} e costruire tutti i nodi e tutte le connessioni nel modo standard.
	 * @throws Exception
	 */
	public void initialize() throws Exception
	{
		init();
	}
	
	protected abstract void init() throws Exception;
	
	public void shutdown()
	{
	}
	
	/**
	 * @return the id_
	 */
	public String getId()
	{
		return id_;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(String id)
	{
		id_ = id;
	}
	
	/**
	 * @return the nodes_ unmodifiable map 
	 */
	public Map<String, Node> getNodes()
	{
		return Collections.unmodifiableMap(nodes_);
	}

	/**
	 * Aggiunge il nodo al processo. In particolare si occuperà di
	 * richiamare il metodo {@link Node#setBusinessProcess(BusinessProcess)}
	 * del nodo.
	 * <br><br>
	 * 
	 * @param node
	 */
	public void addNode(Node node)
	{
		nodes_.put(node.getId(),node);
		node.setBusinessProcess(this);
	}
	
	public Map<String, BusinessProcess> getSubProcesses() 
	{
		return Collections.unmodifiableMap(subProcesses_);
	}

	/**
	 * @param process
	 */
	public void addSubProcess(BusinessProcess process) 
	{
		subProcesses_.put(process.getId(),process);
		process.setParentProcess(this);
	}
	
	/**
	 * @return restituisce l'applicationDomain_ se è questa l'istanza radice,
	 * altrimenti restituisce l'applicationDomain della radice.
	 */
	public ApplicationDomain getApplicationDomain() 
	{
		if(isSubProcess())
		{
			return getParentProcess().getApplicationDomain();
		}
		return applicationDomain_;
	}
	
	/**
	 * @param applicationDomain
	 */
	public void setApplicationDomain(ApplicationDomain applicationDomain) 
	{
		applicationDomain_ = applicationDomain;
	}

	protected void startProcess() throws Exception
	{
		isBusy_ = true;
		businessProcessContext_.clear();
		processStartTime_ = new Date(System.currentTimeMillis());
			for(Node node:getNodes().values())
		{
			node.onBusinessProcessStart();
		}			

		logger.info("Business process "+getId()+" started");
	}

	protected void commitProcess()
	{
		BusinessProcessInstrumentation businessProcessInstrumentation = 
			InstrumentationManager.getInstance().getBusinessProcessInstrumentation(this);
		try
		{
			businessProcessInstrumentation.notifyBeforeCommit();
			ResourcesManager.getInstance().commitResources();
			businessProcessInstrumentation.notifyAfterCommitCompletion();
			
			logger.info("Business process "+getId()+" committed");
			
			endEventProducer_.fireEvent();
		}
		catch(Throwable t)
		{
			businessProcessInstrumentation.notifyAfterCommitException(t);
			excEventProducer_.fireEvent(t);
		}
		finally 
		{
			ResourcesManager.getInstance().releaseResources();
			isBusy_ = false;
		}
	}
	
	protected void rollbackProcess(Throwable exc)
	{
		BusinessProcessInstrumentation businessProcessInstrumentation = 
			InstrumentationManager.getInstance().getBusinessProcessInstrumentation(this);
		try
		{
			businessProcessInstrumentation.notifyBeforeRollback(exc);
			ResourcesManager.getInstance().rollbackResources();
			businessProcessInstrumentation.notifyAfterRollbackCompletion();
			
			logger.info("Business process "+getId()+" rollbacked");
		}
		catch(Throwable t)
		{
			businessProcessInstrumentation.notifyAfterRollbackException(t);
			logger.error("unable to rollback resources on process "+getId(),t);
		}
		finally 
		{
			ResourcesManager.getInstance().releaseResources();
			excEventProducer_.fireEvent(exc);
			isBusy_ = false;
		}
	}
	
	/**
	 * @param input
	 * @param message
	 * @throws Throwable se viene sollevata un'eccezione non managed va in rollback.
	 */
	private <MESSAGE_TYPE> void execute(BusinessProcessInput<MESSAGE_TYPE> input,MESSAGE_TYPE message) throws Throwable
	{
		synchronized(this)
		{
			try
			{
				if(message instanceof Event)
				{
					event_ = (Event)message;
					userID_ = event_.getUserId(); 
				}
				
				input.process(message);
				commitProcess();
			}
			catch (Throwable exc)  
			{
				logger.error("Unmanaged exception in process '" +getId()+"', rollbacking...",exc);
				rollbackProcess(exc);
				throw exc;
			}
		}
	}
	

	/**
	 * @param input
	 * @param message
	 * @param exception
	 * @throws Throwable se viene sollevata un'eccezione non managed va in rollback.
	 */
	private <MESSAGE_TYPE> void execute(BusinessProcessExceptionInput<MESSAGE_TYPE> input,MESSAGE_TYPE message,Exception exception) throws Throwable
	{
		synchronized(this)
		{
			try
			{
				if(message instanceof Event)
				{
					event_ = (Event)message;
					userID_ = event_.getUserId(); 
				}
				
				input.processException(exception,message);
				commitProcess();
			}
			catch (Throwable exc)  
			{
				logger.error("Unmanaged exception in process '" +getId()+"', rollbacking...",exc);
				rollbackProcess(exc);
				throw exc;
			}
		}
	}

	public boolean isBusy() 
	{
		return isBusy_;
	}
	
	/**
	 * @param userId
	 */
	public void setUserId(String userId) 
	{
		userID_=userId;
	}
	
	/**
	 * @return l'userId se l'istanza è il processo radice, altrimenti
	 * restituisce l'userId del radice.
	 */
	public String getUserId() 
	{
		if(isSubProcess())
		{
			return getParentProcess().getUserId();
		}
			return userID_;
	}

	/**
	 * Inserisce un attributo nel contesto dei processi
	 * @param name - IN - nome dell'attributo
	 * @param value - IN - valore dell'attributo
	 */
	public void setContextAttribute(String name, Object value)
	{
		businessProcessContext_.put(name, value);
	}
	
	/**
	 * Restituisce un attributo di contesto dei processi
	 * @param name - IN - nome dell'attributo
	 * @return il valore dell'attributo
	 */
	public Object getContextAttribute(String name)
	{
		return businessProcessContext_.get(name);
	}
	
	/**
	 * Restituisce l'elenco di tutti gli attributi del contesto dei processi
	 * @return un array contenente i nomi degli attributi del contesto
	 */
	public String[] getContextAttributesNames()
	{
		return businessProcessContext_.keySet().toArray( new String[0] );
	}

	public Date getProcessStartTime() 
	{
		return processStartTime_;
	}

	/**
	 * @param processStartTime
	 */
	public void setProcessStartTime(Date processStartTime) 
	{
		processStartTime_ = processStartTime;
	}
	
	public DefaultStopperNode getDefaultExceptionHandlerNode() 
	{
		return defaultStopperNode_;
	}

	public DefaultStopperNode getDefaultStopperNode() 
	{
		return defaultStopperNode_;
	}
	
	
	/**
	 * @return the businessProcessContext_
	 */
	public Map<String, Object> getBusinessProcessContext() 
	{
		return businessProcessContext_;
	}

	@ConfigParam(required=false)
	public String getNotes() 
	{
		return notes_;
	}

	/**
	 * @param notes
	 */
	public void setNotes(String notes) 
	{
		notes_ = notes;
	}

	public Event getEvent() 
	{
		if(isSubProcess())
		{
			return getParentProcess().getEvent();
		}
			return event_;
	}
		
	/* -------------------------  E V E N T   M E T H O D S ------------------------------ */ 
	
	public BusinessProcessEndEventProducer asEndEventProducer()
	{
		return endEventProducer_;	
	}
	
	public BusinessProcessExceptionEventProducer asExcEventProducer()
	{
		return excEventProducer_;	
	}
	
	public BusinessProcessExceptionOutput<Object> asExcOutput()
	{
		return defaultExceptionOutput_;		
	}

	/**
	 * Questo adapter permette di collegare un input di tipo {@link Event}
	 * o tipo derivato ad un semplice {@link EventProducer}.
	 */
	public static class EventInput2EventListenerAdapter<MESSAGE_TYPE extends Event>
	implements EventListener<MESSAGE_TYPE>
	{
		private BusinessProcessInput<? super MESSAGE_TYPE> input_;
		
		public EventInput2EventListenerAdapter(BusinessProcessInput<? super MESSAGE_TYPE> input)
		{
			input_ = input;
		}

		public BusinessProcessInput<? super MESSAGE_TYPE> getInput()
		{
			return input_;
		}

		public void onEvent(MESSAGE_TYPE message) throws Throwable 
		{

			BusinessProcessInstrumentation businessProcessInstrumentation = 
			InstrumentationManager.getInstance().getBusinessProcessInstrumentation(
				input_.getBusinessProcess());
			if(businessProcessInstrumentation!=null)
			{
				businessProcessInstrumentation.notifyOnIncomingEvent(message,input_.getId());
			}
			input_.getBusinessProcess().execute(input_, message);
			
		}

	}

	/**
	 * Questo adapter permette di collegare un input di un processo
	 * all'uscita di un altro processo.
	 */
	private static class ObjectInput2EventListenerAdapter<MESSAGE_TYPE>
	implements EventListener<BusinessProcessOutputEvent<MESSAGE_TYPE>>
	{
		private BusinessProcessInput<MESSAGE_TYPE> input_;
		
		public ObjectInput2EventListenerAdapter(BusinessProcessInput<MESSAGE_TYPE> input)
		{
			input_ = input;
		}

		public void onEvent(BusinessProcessOutputEvent<MESSAGE_TYPE> message) throws Throwable 
		{

			BusinessProcessInstrumentation businessProcessInstrumentation = 
			InstrumentationManager.getInstance().getBusinessProcessInstrumentation(
				input_.getBusinessProcess());
			if(businessProcessInstrumentation!=null)
			{
				businessProcessInstrumentation.notifyOnIncomingEvent(message,input_.getId());
			}
			input_.getBusinessProcess().execute(input_, message.getMessage());
			
		}

	}
	
	private static class ExceptionInput2EventListenerAdapter<MESSAGE_TYPE>
	implements EventListener<BusinessProcessExceptionOutputEvent<MESSAGE_TYPE>>
	{
		private BusinessProcessExceptionInput<MESSAGE_TYPE> input_;
		
		public ExceptionInput2EventListenerAdapter(BusinessProcessExceptionInput<MESSAGE_TYPE> input)
		{
			input_ = input;
		}

		public void onEvent(BusinessProcessExceptionOutputEvent<MESSAGE_TYPE> message) throws Throwable 
		{

			BusinessProcessInstrumentation businessProcessInstrumentation = 
			InstrumentationManager.getInstance().getBusinessProcessInstrumentation(
				input_.getBusinessProcess());
			if(businessProcessInstrumentation!=null)
			{
				businessProcessInstrumentation.notifyOnIncomingEvent(message,input_.getId());
			}
			input_.getBusinessProcess().execute(input_, message.getMessage(), message.getException());
			
		}

	}
	
	public static <INPUT_MESSAGE_TYPE,OUTPUT_MESSAGE_TYPE extends INPUT_MESSAGE_TYPE>  
		void connect( 
			BusinessProcessOutput<OUTPUT_MESSAGE_TYPE> output, 
			BusinessProcessInput<INPUT_MESSAGE_TYPE> input)
	{
		if(output.getBusinessProcess().isSubProcess()!=input.getBusinessProcess().isSubProcess())
		{
			throw new UnsupportedOperationException("Cannot connect a process to a subprocess or viceversa (" +
					output.getBusinessProcess().getId()+
					" --> "+input.getBusinessProcess().getId()+")");
		}
		
		if(output.getBusinessProcess().isSubProcess())
		{
			output.connect(input);
		}
		else
		{
			EventProducer producer = output.asEventProducer();
			EventListener listener = new ObjectInput2EventListenerAdapter(input);
			producer.addListener(listener);
		}
	}
	
	
	public static <INPUT_MESSAGE_TYPE,OUTPUT_MESSAGE_TYPE extends INPUT_MESSAGE_TYPE>  
		void connect( 
			BusinessProcessExceptionOutput<OUTPUT_MESSAGE_TYPE> output, 
			BusinessProcessExceptionInput<INPUT_MESSAGE_TYPE> input)
	{
		if(output.getBusinessProcess().isSubProcess()!=input.getBusinessProcess().isSubProcess())
		{
			throw new UnsupportedOperationException("Cannot connect a process to a subprocess or viceversa (" +
					output.getBusinessProcess().getId()+
					" --> "+input.getBusinessProcess().getId()+")");
		}

		if(output.getBusinessProcess().isSubProcess())
		{
			output.connect(input);
		}
		else
		{
			EventProducer producer = output.asEventProducer();
			EventListener listener = new ExceptionInput2EventListenerAdapter(input);
			producer.addListener(listener);
		}
	}
	
	/**
	 * Connette una qualsiasi {@link EventProducer} ad una {@link BusinessProcessInput}.
	 * Il produttore deve produrre eventi che sono di tipo derivato dal tipo di messaggio
	 * dell'input stesso.  
	 * 
	 * @param output il produttore di eventi {@link EventProducer} da collegare 
	 * all'input
	 * @param input l'{@link BusinessProcessInput} di tipo deivato dal tipo degli
	 * eventi trasmessi dal produttore di eventi
	 */
	public static <MESSAGE_TYPE extends Event> void connect( 
			EventProducer<MESSAGE_TYPE> output, 
			BusinessProcessInput<? super MESSAGE_TYPE> input)
	{
		if(input.getBusinessProcess().isSubProcess())
		{
			throw new UnsupportedOperationException("Cannot connect a subprocess to an event producer (" +
					output.getId()+ " --> "+input.getBusinessProcess().getId()+")");
		}

		//connette l'adapter con l'input
		EventListener<MESSAGE_TYPE> listener = new EventInput2EventListenerAdapter(input);
		output.addListener(listener);
	}

	public BusinessProcess getParentProcess() 
	{
		return parentProcess_;
	}

	private void setParentProcess(BusinessProcess parentProcess) 
	{
		parentProcess_ = parentProcess;
	}
	
	public boolean isSubProcess()
	{
		if(parentProcess_!=null)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return the inputs_
	 */
	public Map<String, BusinessProcessInput<?>> getInputs() 
	{
		return Collections.unmodifiableMap(inputs_);
	}

	/**
	 * @return the exceptionInputs_
	 */
	public Map<String, BusinessProcessExceptionInput<?>> getExceptionInputs() 
	{
		return Collections.unmodifiableMap(exceptionInputs_);
	}
	
	/**
	 * @return the outputs_
	 */
	public Map<String, BusinessProcessOutput<?>> getOutputs() 
	{
		return Collections.unmodifiableMap(outputs_);
	}

	/**
	 * @return the excOutputs_
	 */
	public Map<String, BusinessProcessExceptionOutput<?>> getExceptionOutputs() 
	{
		return Collections.unmodifiableMap(excOutputs_);
	}

	/**
	 * Nodo di default del processo per la terminazione delle
	 * eccezioni e del normal flow.
	 * In particolare rilancia l'eccezione che riceve,
	 * mentre il normal flow termina senza ulteriori azioni.
	 */
	@NodeBeautifier(hidden=true)
	public static class DefaultStopperNode
	extends NodeSupport
    implements OutputConnectable<Object>,ExceptionOutputConnectable<Object>
	{

		public void process(Object message) throws Exception 
		{
		}

		public void processException(Exception exception,Object message) throws Exception 
		{
			logger.debug("Exception caught in node '"+getId()+"'",exception);
			throw exception;
		}
		
	}
}
