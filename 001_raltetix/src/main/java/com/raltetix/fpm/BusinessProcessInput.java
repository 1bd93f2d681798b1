package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.NonTerminalNode;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

@NodeBeautifier(hidden=true)
public class BusinessProcessInput<MESSAGE_TYPE> extends NodeSupport
	implements OutputConnectable<MESSAGE_TYPE>,NonTerminalNode
{
	private OutputConnectable<? super MESSAGE_TYPE> node_;
		
	public BusinessProcessInput()
	{
		super();
	}

	public void process(MESSAGE_TYPE message) throws Exception 
	{
		getBusinessProcess().startProcess();
		if(getNodeConnectedToOut()!=null)
		{
			try
			{
				getNodeConnectedToOut().process(message);
			}
			catch(Exception e)
			{
				getBusinessProcess().asExcOutput().processException(e,message);
			}
		}
	}

	/**
	 * Restituisce il nodo che riceve l'output da questo nodo.
	 * @return il nodo collegato
	 */
	public OutputConnectable<? super MESSAGE_TYPE> getNodeConnectedToOut() 
	{
		return node_;
	}
	
	/**
	 * Assegna il nodo che riceve l'output da questo nodo.
	 * @param node
	 */
	public void connectNodeToOut(OutputConnectable<? super MESSAGE_TYPE> node) 
	{
		node_ = node;
	}

}
