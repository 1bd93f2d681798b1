package com.raltetix.fpm;

import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.fpm.resources.ResourceId;
import com.raltetix.fpm.resources.TransactionalResource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts FPM on a domain as FPM.main does, and the nodes and resources the tests observe it with.
 */
public final class TestRuntime
{
	private TestRuntime()
	{
	}

	public static FPM start(Class<? extends ApplicationDomain> domainClass, String id) throws Exception
	{
		FPM fpm = Interceptors.createExecutionContext(FPM.class);
		fpm.setApplicationDomain(Interceptors.createApplicationDomain(domainClass, id));
		fpm.initialize();
		fpm.start();
		return fpm;
	}

	/** Creates a node through the interceptors and adds it to the process. */
	public static <T extends com.raltetix.fpm.nodes.Node> T node(BusinessProcess process, Class<T> type, String id) throws Exception
	{
		T node = Interceptors.createNode(type);
		node.setId(id);
		process.addNode(node);
		node.init();
		return node;
	}

	/** Keeps what reaches it, on its normal and its exception input. */
	public static class RecorderNode extends NodeSupport
		implements OutputConnectable<Object>, ExceptionOutputConnectable<Object>
	{
		public final BlockingQueue<Object> messages_ = new LinkedBlockingQueue<Object>();
		public final BlockingQueue<Exception> exceptions_ = new LinkedBlockingQueue<Exception>();

		public void process(Object message)
		{
			messages_.add(message);
		}

		public void processException(Exception exception, Object message)
		{
			exceptions_.add(exception);
			messages_.add(message);
		}

		public Object next() throws InterruptedException
		{
			return messages_.poll(10, TimeUnit.SECONDS);
		}
	}

	/** Counts the commits and rollbacks the ResourcesManager makes. */
	public static class CountingResource implements TransactionalResource<Object>
	{
		public final AtomicInteger commits_ = new AtomicInteger();
		public final AtomicInteger rollbacks_ = new AtomicInteger();
		private ResourceId<Object> id_;

		public CountingResource(String id)
		{
			id_ = new ResourceId<Object>(id);
		}

		public ResourceId<Object> getResourceId()
		{
			return id_;
		}

		public Object getCurrentInstance()
		{
			return this;
		}

		public void releaseCurrentInstance()
		{
		}

		public Object getNewInstance()
		{
			return this;
		}

		public void init()
		{
		}

		public void terminate()
		{
		}

		public void test()
		{
		}

		public void commitCurrentInstance()
		{
			commits_.incrementAndGet();
		}

		public void rollbackCurrentInstance()
		{
			rollbacks_.incrementAndGet();
		}
	}
}
