/*
 * Exit node for exceptions in a business process. processException first forwards the exception
 * and message to the connected input, if there is one. Then, only when the owning process is not a
 * subprocess, it fires an exception-output event and rethrows the original exception. A subprocess
 * returns normally and relies on its connected input to carry the failure outward. init must run
 * before processException on a top-level process, because it creates the event producer.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessEventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessExceptionOutputEvent;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

/**
 * Nodo di uscita da un processo in caso di eccezioni.
 *
 */
@NodeBeautifier(hidden=true)
public class BusinessProcessExceptionOutput<MESSAGE_TYPE> extends NodeSupport
	implements ExceptionOutputConnectable<MESSAGE_TYPE>
{
	private ExceptionOutputConnectable<? super MESSAGE_TYPE> input_;
	private BusinessProcessOutputEventProducerAdapter eventProducer_;
	
	public BusinessProcessExceptionOutput()
	{
		super();
	}

	@Override
	public void init()
	{
		// The adapter reads getBusinessProcess() and getId() when it is built, so it uses whatever
		// those return at init time.
		eventProducer_ = new BusinessProcessOutputEventProducerAdapter();
	}

	public ExceptionOutputConnectable<? super MESSAGE_TYPE> getConnectedInput()
	{
		return input_;
	}

	/**
	 * @param input the input_ to set
	 */
	public void connect(ExceptionOutputConnectable<? super MESSAGE_TYPE> input)
	{
		input_ = input;
	}

	public void processException(Exception exception,MESSAGE_TYPE message) throws Exception 
	{
		// If the connected input throws, that exception propagates and no event is fired.
		if(input_!=null)
		{
			input_.processException(exception,message);
		}
		if(!getBusinessProcess().isSubProcess())
		{
			eventProducer_.fireEvent(message,exception);
			
			//rilancia l'eccezione per l'eventuale rollback
			throw exception;
		}
	}

	/**
	 * @return the eventProducer_
	 */
	public EventProducer<BusinessProcessExceptionOutputEvent<MESSAGE_TYPE>> asEventProducer() 
	{
		return eventProducer_;
	}

	
	private class BusinessProcessOutputEventProducerAdapter
	extends BusinessProcessEventProducer<BusinessProcessExceptionOutputEvent<MESSAGE_TYPE>>
	{

		public BusinessProcessOutputEventProducerAdapter() 
		{
			// As an inner class, the adapter takes the outer node's process and id.
			super(BusinessProcessExceptionOutput.this.getBusinessProcess(), BusinessProcessExceptionOutput.this.getId());
		}

		/**
		 * @param message
		 * @param exception
		 */
		public void fireEvent(MESSAGE_TYPE message,Exception exception) 
		{
			super.fireEvent(new BusinessProcessExceptionOutputEvent<MESSAGE_TYPE>(this,message,exception));
		}
		
	}
}
