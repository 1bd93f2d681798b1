/*
 * Starts and stops a program built around one application domain, and acts as the execution
 * context that hands its own thread pool and scheduler to that domain. The `main` method builds
 * the context and domain through `Interceptors`, then configures log4j, links the domain, and
 * calls `initialize` and `start` in that order. `initialize` points configuration storage at a
 * folder named after the domain class, then initializes the domain, the resources and a Quartz
 * scheduler. `start` launches a waiting thread that lasts while `running_` is true. `shutdown`,
 * run directly or from the JVM shutdown hook, stops the domain, resources, scheduler and executor,
 * and then releases that thread.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.LocalFileConfigurationStoreManager;
import com.raltetix.fpm.admin.config.RuntimeConfigurationManager;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.resources.ResourcesManager;
import com.raltetix.utils.xml.ClasspathResourceEntityResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.cglib.proxy.Enhancer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.DirectSchedulerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FPM implements ExecutionContext
{
    private static final Logger logger_ = Logger.getLogger(FPM.class);
    private HangUp hangUp_;
	private String logFilePath_ = "log4j-configuration.xml";
    private ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
    private boolean running_ = false;
    private Scheduler scheduler_;
    private ApplicationDomain applicationDomain_;

    /**
     * Starts FPM on an application domain: java com.raltetix.fpm.FPM &lt;domain class&gt; &lt;domain id&gt;
     */
    public static void main(String[] args) throws Exception
    {
        // Exactly two arguments are accepted: the fully qualified domain class, which must extend
        // `ApplicationDomain`, and the domain id.
        if (args.length != 2)
        {
            System.err.println("Usage: FPM <application domain class> <application domain id>");
            System.exit(1);
        }
        FPM fpm = Interceptors.createExecutionContext(FPM.class);
        ApplicationDomain applicationDomain = Interceptors.createApplicationDomain(
                Class.forName(args[0]).asSubclass(ApplicationDomain.class), args[1]);
        // Logging is configured before `initialize` so that messages written during domain setup
        // go to the configured appenders. The domain must be set before `initialize`, which throws
        // if none is present.
        fpm.initLogger();
        fpm.setApplicationDomain(applicationDomain);
        fpm.initialize();
        fpm.start();
    }


    /**
     * Precondition: `setApplicationDomain` has been called. Order matters here: the configuration
     * store must be set before `getApplicationDomain().initialize()` so the domain can read its
     * settings. Resources start after the domain, and the scheduler starts last.
     */
    public void initialize() throws ConfigurationException
    {
        hangUp_ = new HangUp();
        // The hook is registered first, but it only calls `shutdown` if `start` has set
        // `running_`.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        if(getApplicationDomain()!=null)
        {
            Class<? extends ApplicationDomain> applicationDomainClass = getApplicationDomain().getClass();
            // Enhanced classes are generated subclasses. Walking up to the first class that is not
            // enhanced makes the folder `config/<canonical name of the real domain class>` rather
            // than the generated proxy name.
            while(Enhancer.isEnhanced(applicationDomainClass))
                applicationDomainClass = (Class<? extends ApplicationDomain>) applicationDomainClass.getSuperclass();
            File configFolder = new File("config/"+applicationDomainClass.getCanonicalName());
            RuntimeConfigurationManager.getInstance().setConfigurationStoreManager(new LocalFileConfigurationStoreManager(configFolder));
            getApplicationDomain().initialize();
            ResourcesManager.getInstance().init();
            try
            {
            	initScheduler();
            }
            catch(SchedulerException exc)
            {
                throw new ConfigurationException("Cannot initialize a scheduler",exc);
            }
        }
        else
        {
            throw new ConfigurationException("No application domain defined");
        }
    }


    /**
     * The configuration file is looked up first as a path relative to the working directory, then
     * at the classpath root. If both fail, log4j falls back to the basic console setup. The entity
     * resolver lets the DTD referenced by the XML load from the classpath.
     */
    public void initLogger() throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory documentBuilderFactory =  DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        documentBuilder.setEntityResolver(ClasspathResourceEntityResolver.getInstance());
        InputStream configFileStream;
        try
        {
            configFileStream = new FileInputStream(logFilePath_);
        }
        catch(FileNotFoundException exc)
        {
            // `getResourceAsStream` returns null when the resource is absent, which leads to the
            // `BasicConfigurator` branch below.
            configFileStream = getClass().getResourceAsStream("/"+logFilePath_);
        }
        if(configFileStream!=null)
        {

            Document doc;
            try
            {
                doc = documentBuilder.parse(configFileStream);
            }
            finally
            {
                // The stream is closed even when parsing throws, and the parse exception still
                // propagates to the caller.
                configFileStream.close();
            }
            DOMConfigurator.configure(doc.getDocumentElement());
        }
        else
        {
             BasicConfigurator.configure();
        }
    }

	@Override
    public void start() throws Exception
    {
        logger_.info("Starting FPM");
        // The guard stops a repeated `start` from launching a second waiting thread.
        // `getApplicationDomain().start()` still runs on every call.
        if (!running_)
        {
            new Thread(hangUp_).start();
            running_ = true;
        }

        getApplicationDomain().start();

        logger_.info("FPM succesfully started");
        System.out.println("*************************************************************");
        System.out.println("******                   FPM started                   ******");
        System.out.println("*************************************************************");

    }

    /**
     * Teardown runs in this order: domain, resources, scheduler, executor. A failure in the domain
     * is only logged, so the later steps still run. The executor gets up to 60 seconds to finish
     * queued event tasks.
     */
    public void shutdown()
    {
        logger_.info("stopping FPM...");


        try
        {
           getApplicationDomain().stop();
        }
        catch(Exception exc)
        {
            logger_.error("Error stopping the application",exc);
        }

        ResourcesManager.getInstance().terminate();
        
        try
        {
            scheduler_.shutdown();
        }
        catch (SchedulerException e)
        {
            logger_.error("cannot shutdown scheduler ", e);
        }

        executor.shutdown();
        try
        {
            executor.awaitTermination(60,TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            logger_.error("Timeout waiting for processes to end");
        }

        // `running_` is cleared before the notify so the woken `HangUp` loop sees false and exits.
        running_ = false;
        // `notify` requires holding the monitor of `hangUp_`, which is the same object `HangUp`
        // waits on.
        synchronized (hangUp_)
        {
            hangUp_.notify();
        }
        logger_.info("FPM successfully stopped");
    }

    /**
     * Waits on its own monitor in 10-second slices and rechecks `running_` after each wake. It
     * ends either when `shutdown` notifies it or at the first timeout after `running_` turns
     * false.
     */
    private class HangUp implements Runnable
    {
        public void run()
        {
            synchronized (this)
            {
                do
                {
                    try
                    {
                        wait(10000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                } while (running_);
            }
        }
    }

    /**
     * Runs at JVM exit. If `shutdown` was already called, `running_` is false and the hook only
     * logs completion.
     */
    private static class ShutdownHook extends Thread
    {
        private FPM application_;

        public ShutdownHook(FPM application)
        {
            application_ = application;
        }

        @Override
        public void run()
        {
            try
            {
                if (application_.running_)
                    application_.shutdown();

                logger_.info("FPM shutdown complete");
            }
            catch (Exception exc)
            {
                logger_.error("FPM stopped with errors", exc);
                // System.exit would wait for this hook to end: halt ends the JVM at once
                Runtime.getRuntime().halt(1);
            }
        }
    }

	public String getLogFilePath()
	{
		return logFilePath_;
	}

	public void setLogFilePath(String logFilePath)
	{
		logFilePath_ = logFilePath;
	}


    public ThreadFactory getThreadFactory()
    {
        return executor.getThreadFactory();
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    /**
     * Submits one task per listener and returns at once, without waiting. Any `Throwable` a
     * listener throws is recorded on the event instead of propagating, so the caller cannot tell
     * when or how dispatch finished.
     */
    public <EVENT_TYPE extends Event> void dispatchAsynchronousEvent(final EVENT_TYPE event,Collection<EventListener<? super EVENT_TYPE>> listeners)
    {
        ExecutorService executor = getExecutor();

        for(final EventListener<? super EVENT_TYPE> listener:listeners)
        {
            executor.submit(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        listener.onEvent(event);
                    }
                    catch(Throwable e)
                    {
                        event.addProcessingException(e);
                    }
                }
            });
        }
    }

    /**
     * All listeners are submitted first so they can run in parallel on the cached pool. The method
     * then blocks on each future in turn and returns only when every listener is done. An empty
     * collection returns immediately.
     */
    public <EVENT_TYPE extends Event> void dispatchSynchronousEvent(final EVENT_TYPE event, Collection<EventListener<? super EVENT_TYPE>> listeners)
    {
        ExecutorService executor = getExecutor();
        // The array is sized from `listeners.size()`, and the loop pulls exactly that many
        // elements from the iterator.
        Future<?> results[] = new Future[listeners.size()];
        Iterator<EventListener<? super EVENT_TYPE>> iterator = listeners.iterator();

        for(int i=0;i<results.length;i++)
        {
            final EventListener<? super EVENT_TYPE> listener = iterator.next();

            results[i] = executor.submit(new Callable<Object>()
            {
                public Object call()
                {
                    try
                    {
                        listener.onEvent(event);
                    }
                    catch(Throwable e)
                    {
                        event.addProcessingException(e);
                    }
                    return null;
                }
            });

            
        }

        for(Future future : results)
        {
            try
            {
                future.get();
            }
            catch (Exception e)
            {
                logger_.error("Exception dispatching event", e);
                event.addProcessingException(e);
            }
        }
    }

    public ApplicationDomain getApplicationDomain()
    {
        return applicationDomain_;
    }

    /**
     * Sets the back-reference so the domain can reach the executor and scheduler. A null argument
     * throws a `NullPointerException` on `setExecutionContext`.
     */
    public void setApplicationDomain(ApplicationDomain applicationDomain)
    {
        this.applicationDomain_ = applicationDomain;
        applicationDomain_.setExecutionContext(this);
    }

    public String getId()
    {
        return "execution context";
    }

    /**
     * Returns null: this context reports no parent object name.
     */
    public ObjectName getParentObjectName()
    {
        return null;
    }

    public String getTypeName()
    {
        return "ExecutionContext";
    }

    public Scheduler getScheduler()
    {
        return scheduler_;
    }

    /**
     * Reuses whatever the shared `DirectSchedulerFactory` already holds. Only when it has no
     * schedulers does it create one with a single worker thread. `getScheduler()` returns the
     * factory's default scheduler, and it is started before `initialize` returns.
     */
    private void initScheduler() throws SchedulerException
    { 
    	DirectSchedulerFactory schedulerFactory = DirectSchedulerFactory.getInstance();
		
		Collection schedulers = schedulerFactory.getAllSchedulers();
		
		if(schedulers.size()==0)
		{
			 // initialize a volatile scheduler
	        schedulerFactory.createVolatileSchduler(1);
		}
       
        scheduler_ = schedulerFactory.getScheduler();
        scheduler_.start();
               
    }
}
