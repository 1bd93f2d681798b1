/*
 * Builds and keeps a tree of JMX-registered instrumentation wrappers that mirrors each application
 * domain: the domain itself, its event producers, its business processes, their nodes and any
 * nested subprocesses. installInstrumentation walks the model once, registers every wrapper with
 * MBeanManager and records the domain wrapper by id. It then hands the domain to its config file
 * handler while the restoring flag is raised. The lookup methods map a model object back to its
 * wrapper by climbing from node to process, through parent processes, up to the domain wrapper.
 * removeAllInstrumentation uses those lookups to clear instruments level by level.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.jmx.MBeanManager;
import com.raltetix.fpm.nodes.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Serves both as the registry from domain ids to wrappers and as an MBean in its own right, with a
 * fixed id and no parent.
 */
public class InstrumentationManager implements InstrumentationManagerMBean {
    private final static Logger logger = Logger.getLogger(InstrumentationManager.class);
    
    private static InstrumentationManager instance_;
    
    /**
     * The instance is created lazily on the first call, and because the constructor registers it,
     * that first call also publishes the manager as an MBean.
     */
    public static InstrumentationManager getInstance() {
        if (instance_ == null) {
            instance_ = new InstrumentationManager();
        } // if ()
        return instance_;
    } // getInstance()
    
    /**
     * Keyed by the domain's id string; installing a domain with an id already present replaces the
     * stored wrapper.
     */
    private Map<String, ApplicationDomainInstrumentation> appsInstrumentation_ = new HashMap<String, ApplicationDomainInstrumentation>();
    /**
     * Keyed by the ApplicationDomain object itself, so matching depends on its equals and
     * hashCode; entries are added by getHandler and not removed anywhere here.
     */
    private Map<ApplicationDomain, InstrumentationConfigFileHandler> handlers_ = new HashMap<ApplicationDomain, InstrumentationConfigFileHandler>();
    
    /**
     * True only while handler.installAll runs; other classes in the package read it through
     * isRestoring().
     */
    private boolean isRestoring_ = false;
    
    private InstrumentationManager() {
    	MBeanManager.getInstance().registerMBean(this);
    } // InstrumentationManager()

    public void installInstrumentation(ApplicationDomain application) {
    	try{
	        // The handler is fetched first, so an IOException or DocumentException from building
	        // it stops the install before any wrapper is registered.
	        InstrumentationConfigFileHandler handler = getHandler(application);
	        ApplicationDomainInstrumentation instrumentation = new ApplicationDomainInstrumentation(application);
	        
	        // Iteration uses the model object the wrapper reports rather than the argument.
	        ApplicationDomain app = instrumentation.getInstrumentedObject();
	        MBeanManager mbeanManager = MBeanManager.getInstance();
	        mbeanManager.registerMBean(instrumentation);
	        
	        Collection<EventProducer> eventProducers = app.getEventProducers().values();
	        // Each producer wrapper is linked to the domain wrapper, stored in it, and then
	        // registered.
	        for (EventProducer<?> producer : eventProducers) {
	            EventProducerInstrumentation eventProducerInstrumentation = new EventProducerInstrumentation(producer, instrumentation);
	            instrumentation.addEventProducerInstrumentation(producer, eventProducerInstrumentation);
	            mbeanManager.registerMBean(eventProducerInstrumentation);
	        } // for()
	        
	        Collection<BusinessProcess> businessProcesses = app.getBusinessProcesses().values();
	        // Only top-level processes appear here; each gets its nodes wrapped, and then its
	        // subprocesses are handled recursively.
	        for (BusinessProcess process : businessProcesses) {
	            BusinessProcessInstrumentation businessProcessInstrumentation = new BusinessProcessInstrumentation(process, instrumentation);
	            instrumentation.addBusinessProcessInstrumentation(process, businessProcessInstrumentation);
	            mbeanManager.registerMBean(businessProcessInstrumentation);
	            
	            Collection<Node> nodes = process.getNodes().values();
	            for (Node node : nodes) {
	                NodeInstrumentation nodeInstrumentation = new NodeInstrumentation(node);
	                businessProcessInstrumentation.addNodeInstrumentation(node, nodeInstrumentation);
	                mbeanManager.registerMBean(nodeInstrumentation);
	            } // for()
	            
	            for (BusinessProcess subprocess : process.getSubProcesses().values()) {
	                installBusinessProcessInstrumentation(businessProcessInstrumentation, subprocess);
	            } // for()
	        } // for()
	        // The map is filled before installAll runs, so getApplicationDomainInstrumentation
	        // already finds this domain during that call.
	        appsInstrumentation_.put(application.getId(), instrumentation);
	        isRestoring_ = true;
	        // The finally block lowers the flag even when installAll throws, so it cannot stay
	        // raised after a failed restore.
	        try {
	            handler.installAll(application);
	        } finally {
	            isRestoring_ = false;
	        }
    	}
    	catch (Throwable e) {
    		try{
    			logger.warn("Unable to install instrumentation", e);
    		}
    		catch (Throwable exc2){
    			logger.warn("Error trying to notify application domain instrumentation, logging the error thrown another exception", exc2);
    		}
		}
    } // installInstrumentation()
    
    /**
     * Recursive step for nested processes. The parent wrapper stores the new one through
     * addSubprocessInstrumentation, so it can only be reached through its parent chain. Recursion
     * depth equals the nesting depth.
     */
    private void installBusinessProcessInstrumentation(BusinessProcessInstrumentation instrumentation, BusinessProcess process) {
        MBeanManager mbeanManager = MBeanManager.getInstance();
        BusinessProcessInstrumentation businessProcessInstrumentation = new BusinessProcessInstrumentation(process, instrumentation);
        instrumentation.addSubprocessInstrumentation(process, businessProcessInstrumentation);
        mbeanManager.registerMBean(businessProcessInstrumentation);
        
        Collection<Node> nodes = process.getNodes().values();
        for (Node node : nodes) {
            NodeInstrumentation nodeInstrumentation = new NodeInstrumentation(node);
            businessProcessInstrumentation.addNodeInstrumentation(node, nodeInstrumentation);
            mbeanManager.registerMBean(nodeInstrumentation);
        } // for()
        
        for (BusinessProcess subprocess : process.getSubProcesses().values()) {
            installBusinessProcessInstrumentation(businessProcessInstrumentation, subprocess);
        } // for()
    } // installBusinessProcessInstrumentation()
    
    /**
     * Resolves the stored wrapper for the id and asks MBeanManager for the name under which it was
     * registered.
     */
    public ObjectName getApplicationDomainInstrumentation(String applicationDomainId) {
        return MBeanManager.getInstance().getObjectNameForMBean(appsInstrumentation_.get(applicationDomainId));
    } // getApplicationDomainInstrumentation()
    
    public ApplicationDomainInstrumentation getApplicationDomainInstrumentation(ApplicationDomain application) {
        return appsInstrumentation_.get(application.getId());
    } // getApplicationDomainInstrumentation()
    
    /**
     * Climbs parent links recursively. For subprocess S inside top-level process P of domain D,
     * the call for S first resolves P through D's wrapper by P's id, then asks P's wrapper for S.
     * If any link is missing, the result is null.
     */
    public BusinessProcessInstrumentation getBusinessProcessInstrumentation(BusinessProcess businessProcess) {
        try{
	    	if (businessProcess.isSubProcess()) {
	            BusinessProcessInstrumentation parentProcessInstrumentation = getBusinessProcessInstrumentation(businessProcess.getParentProcess());
	            if (parentProcessInstrumentation != null) {
	            	return parentProcessInstrumentation.getSubprocessInstrumentation(businessProcess);
	            }
	            else {
	            	return null;
	            }
	        } // if()
	        else {
	            ApplicationDomainInstrumentation appInstrumentation = getApplicationDomainInstrumentation(businessProcess.getApplicationDomain());
	            if (appInstrumentation == null) {
	            	return null;
	            }
	            return appInstrumentation.getBusinessProcessInstrumentation(businessProcess.getId());
	        } // else()
    	}
    	catch (NullPointerException exc) {
			logger.warn("error retrieving business process instrumentation for business process " + businessProcess.getId(), exc);
			return null;
		}
    } // getBusinessProcessInstrumentation()
    
    /**
     * Producers are stored directly under the domain wrapper, so one lookup by producer id is
     * enough.
     */
    public EventProducerInstrumentation getEventProducerInstrumentation(EventProducer<?> eventProducer) {
        ApplicationDomainInstrumentation appInstrumentation = getApplicationDomainInstrumentation(eventProducer.getApplicationDomain());
        if (appInstrumentation == null) {
        	return null;
        }
        return appInstrumentation.getEventProducerInstrumentation(eventProducer.getId());
    } // getEventProducerInstrumentation()
    
    /**
     * Resolves the owning process wrapper first, whether top-level or nested, and then looks up
     * the node by its id.
     */
    public NodeInstrumentation getNodeInstrumentation(Node node) {
        BusinessProcessInstrumentation businessProcessInstrumentation = getBusinessProcessInstrumentation(node.getBusinessProcess());
        if (businessProcessInstrumentation != null) {
        	return businessProcessInstrumentation.getNodeInstrumentation(node.getId());
        }
        else {
        	return null;
        }
    } // getNodeInstrumentation()
    
    /**
     * Builds a new list of registered names, one for each stored domain wrapper, in the HashMap's
     * iteration order.
     */
    public Collection<ObjectName> getAppsInstrumentation() {
        List<ObjectName> names = new ArrayList<javax.management.ObjectName>();
        MBeanManager manager = MBeanManager.getInstance();
        
        for (ApplicationDomainInstrumentation instr : appsInstrumentation_.values()) {
            names.add(manager.getObjectNameForMBean(instr));
        } // for()
        return names;
    } // getAppsInstrumentation()
    
    /**
     * Walks the model rather than the wrapper tree, calling removeAllInstruments at each level
     * where a wrapper is found. Only the domain, its producers, its top-level processes and their
     * nodes are visited.
     */
    public void removeAllInstrumentation(ApplicationDomain application) {
        ApplicationDomainInstrumentation applicationDomainInstrumentation = getApplicationDomainInstrumentation(application);
        if (applicationDomainInstrumentation != null) {
        	applicationDomainInstrumentation.removeAllInstruments();
        }
        
        for (EventProducer<?> producer : application.getEventProducers().values()) {
            EventProducerInstrumentation eventProducerInstrumentation = getEventProducerInstrumentation(producer);
            if (eventProducerInstrumentation != null) {
            	eventProducerInstrumentation.removeAllInstruments();
            }
        } // for()
        
        for (BusinessProcess process : application.getBusinessProcesses().values()) {
            BusinessProcessInstrumentation businessProcessInstrumentation = getBusinessProcessInstrumentation(process);
            if (businessProcessInstrumentation != null) {
            	businessProcessInstrumentation.removeAllInstruments();
            }
            
            for (Node node : process.getNodes().values()) {
                NodeInstrumentation nodeInstrumentation = getNodeInstrumentation(node);
                if (nodeInstrumentation != null) {
                	nodeInstrumentation.removeAllInstruments();
                }
            } // for()
        } // for()
    } // removeAllInstrumentation()

    /**
     * A null parent places the manager at the top of the MBean hierarchy.
     */
    public ObjectName getParentObjectName() {
    	return null;
    }
    
	public String getId() {
		return "instrumentationManager";
	}
	public String getTypeName() {
		return "InstrumentationManager";
	}
	
	/**
	 * Creates a handler on the first request for a domain and caches it, so later installs reuse
	 * the same instance.
	 */
	public InstrumentationConfigFileHandler getHandler (ApplicationDomain application) throws IOException, DocumentException {
		InstrumentationConfigFileHandler handler = handlers_.get(application);
		if (handler == null) {
			handler = new InstrumentationConfigFileHandler(application);
			handlers_.put(application, handler);
		}
		return handler;
	}
	
	/**
	 * Package-private read of the flag raised by installInstrumentation.
	 */
	boolean isRestoring() {
		return isRestoring_;
	}
} // InstrumentationManager
