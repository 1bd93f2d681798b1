/*
 * Normal exit node of a business process. process passes the message to the connected input, if
 * there is one. Unless the owning process is a subprocess, it then fires an output event through
 * the producer that asEventProducer exposes. init must be called before process on a top-level
 * process, since it creates that producer. Unlike the exception output, nothing is rethrown.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessEventProducer;
import com.raltetix.fpm.events.processevents.BusinessProcessOutputEvent;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

@NodeBeautifier(hidden=true)
public class BusinessProcessOutput<MESSAGE_TYPE> extends NodeSupport
	implements OutputConnectable<MESSAGE_TYPE>
{
	private OutputConnectable<? super MESSAGE_TYPE> input_;
	private BusinessProcessOutputEventProducerAdapter eventProducer_;
	
	public BusinessProcessOutput()
	{
		super();
	}

	@Override
	public void init()
	{
		eventProducer_ = new BusinessProcessOutputEventProducerAdapter();
	}

	public OutputConnectable<? super MESSAGE_TYPE> getConnectedInput()
	{
		return input_;
	}

	/**
	 * @param input the input_ to set
	 */
	public void connect(OutputConnectable<? super MESSAGE_TYPE> input)
	{
		input_ = input;
	}

	public void process(MESSAGE_TYPE message) throws Exception 
	{
		// An exception from the connected input skips the event, while a null input means only the
		// event is produced.
		if(input_!=null)
		{
			input_.process(message);
		}
		if(!getBusinessProcess().isSubProcess())
		{
			eventProducer_.fireEvent(message);
		}
	}

	/**
	 * @return the eventProducer_
	 */
	public EventProducer<BusinessProcessOutputEvent<MESSAGE_TYPE>> asEventProducer() 
	{
		return eventProducer_;
	}


	private class BusinessProcessOutputEventProducerAdapter
	extends BusinessProcessEventProducer<BusinessProcessOutputEvent<MESSAGE_TYPE>>
	{

		public BusinessProcessOutputEventProducerAdapter() 
		{
			// Binds the producer to the outer node's process and id when the node's init runs.
			super(BusinessProcessOutput.this.getBusinessProcess(), BusinessProcessOutput.this.getId());
		}

		/**
		 * @param message
		 */
		public void fireEvent(MESSAGE_TYPE message) 
		{
			super.fireEvent(new BusinessProcessOutputEvent<MESSAGE_TYPE>(this,message));
		}
		
	}
}
