/*
 * Entry node for exceptions in a business process. processException first starts the owning
 * business process, then passes the exception and message to the node set through
 * connectNodeToException. If that node throws, the new exception goes to the process's exception
 * output with the same message. When no node is connected, the process is still started but
 * nothing is forwarded.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.ExceptionNonTerminalNode;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

@NodeBeautifier(hidden=true)
public class BusinessProcessExceptionInput<MESSAGE_TYPE> extends NodeSupport
    implements ExceptionOutputConnectable<MESSAGE_TYPE>,ExceptionNonTerminalNode<MESSAGE_TYPE>
{
	private ExceptionOutputConnectable<? super MESSAGE_TYPE> node_;
	
	public BusinessProcessExceptionInput()
	{
		super();
	}

	public void processException(Exception exception,MESSAGE_TYPE message) throws Exception 
	{
		getBusinessProcess().startProcess();
		if(getNodeConnectedToException()!=null)
		{
			try
			{
				getNodeConnectedToException().processException(exception,message);
			}
			catch(Exception e)
			{
				// The original exception is dropped here, and the one thrown downstream becomes
				// the one reported.
				getBusinessProcess().asExcOutput().processException(e,message);
			}
		}
	}

	public ExceptionOutputConnectable<? super MESSAGE_TYPE> getNodeConnectedToException() 
	{
		return node_;
	}
	
	/**
	 * Assegna il nodo che riceve l'output da questo nodo.
	 * @param node
	 */
	public void connectNodeToException(ExceptionOutputConnectable<? super MESSAGE_TYPE> node) 
	{

		node_ = node;
	}

}
