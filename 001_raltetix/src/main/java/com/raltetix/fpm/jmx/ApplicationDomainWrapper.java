/*
 * Exposes an ApplicationDomain through JMX: each call is forwarded to the wrapped domain returned
 * by getInstance(). The domain's event producers, business processes and sub-domains are not
 * returned as objects but as ObjectNames that MBeanManager resolves for their own shared wrappers.
 * Wrappers come only from the static getWrapper factories, so each domain object maps to one
 * wrapper. The ManagedAttribute and ManagedOperation annotations here are read back by
 * GenericMBeanWrapper to fill in descriptions in the MBean metadata.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.jmx.annotations.ManagedAttribute;
import com.raltetix.fpm.jmx.annotations.ManagedOperation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public class ApplicationDomainWrapper extends ParameterizedObjectWrapper<ApplicationDomain> implements ApplicationDomainWrapperMBean  {

  /**
   * One wrapper per domain, keyed by the domain's equals/hashCode; once created a wrapper stays in
   * the map, so repeated lookups return the same instance.
   */
  private static Map<ApplicationDomain,ApplicationDomainWrapper> wrappers_ = new HashMap<>();

  /**
   * Synchronized because the check-then-put on a plain HashMap could otherwise let two threads
   * create separate wrappers for the same domain.
   */
  public static synchronized ApplicationDomainWrapper getWrapper(ApplicationDomain application) {
    if (!wrappers_.containsKey(application)) {
      wrappers_.put(application, new ApplicationDomainWrapper(application));
    }
    return wrappers_.get(application);
  }

  /**
   * Private so instances come only from getWrapper and the one-wrapper-per-domain rule holds.
   */
  private ApplicationDomainWrapper(ApplicationDomain instance) {
    super(instance);
  }

  @Override
  public String getId() {
    return getInstance().getId();
  }


  @ManagedAttribute(description = "returns a map containing all the event producers object names with their id as the key")
  @Override
  public Map<String, ObjectName> getEventProducers() {
    // A new map is built on each call, with each producer id mapped to the ObjectName of that
    // producer's shared wrapper; it is returned read-only, and a domain with no producers gives an
    // empty map.
    Map<String, ObjectName> result = new HashMap<>();
    Set<Map.Entry<String, EventProducer>> entries = getInstance().getEventProducers().entrySet();
    for (Map.Entry<String, EventProducer> entry : entries) {
      MBeanManager instance = MBeanManager.getInstance();
      EventProducer eventProducer = entry.getValue();
      ObjectName objectNameForMBean = instance.getObjectNameForMBean(EventProducerWrapper.getWrapper(eventProducer));
      result.put(entry.getKey(), objectNameForMBean);
    }
    return Collections.unmodifiableMap(result);
  }

	@Override
	public ObjectName[] getEventProducersObjectNames() {
	  Collection<EventProducer> producers = getInstance().getEventProducers().values();
	  // The array is sized from the collection and filled in iteration order, with i as the next
	  // free slot, so its length always equals the number of producers.
	  ObjectName[] result = new ObjectName[producers.size()];
	  int i=0;
	  for (EventProducer producer : producers) {
	    result[i++] = MBeanManager.getInstance().getObjectNameForMBean(EventProducerWrapper.getWrapper(producer));
    }
		return result;
	}


  @Override
	public Map<String, ObjectName> getBusinessProcesses() {
    Map<String, ObjectName> result = new HashMap<>();
    Set<Map.Entry<String, BusinessProcess>> entries = getInstance().getBusinessProcesses().entrySet();
    for (Map.Entry<String, BusinessProcess> entry : entries) {
      MBeanManager instance = MBeanManager.getInstance();
      BusinessProcess businessProcess = entry.getValue();
      ObjectName objectNameForMBean = instance.getObjectNameForMBean(BusinessProcessWrapper.getWrapper(businessProcess));
      result.put(entry.getKey(), objectNameForMBean);
    }
    return Collections.unmodifiableMap(result);
	}

	@Override
	public ObjectName[] getBusinessProcessesObjectNames() {
	  Collection<BusinessProcess> processes = getInstance().getBusinessProcesses().values();
	  ObjectName[] result = new ObjectName[processes.size()];
	  int i=0;
	  for (BusinessProcess process : processes) {
	    result[i++] = MBeanManager.getInstance().getObjectNameForMBean(BusinessProcessWrapper.getWrapper(process));
    }
		return result;
	}

	@Override
	public Map<String, ObjectName> getSubApplications() {
	  Map<String, ObjectName> result = new HashMap<>();
	  // Sub-domains are wrapped through this class's own factory, so they share the same cache as
	  // their parent.
	  Set<Map.Entry<String, ApplicationDomain>> entries = getInstance().getSubApplicationDomains().entrySet();
	  for (Map.Entry<String, ApplicationDomain> entry : entries) {
      MBeanManager instance = MBeanManager.getInstance();
      ApplicationDomain subapp = entry.getValue();
      ObjectName object = instance.getObjectNameForMBean(ApplicationDomainWrapper.getWrapper(subapp));
      result.put(entry.getKey(), object);
    }
    return Collections.unmodifiableMap(result);
	}

	@Override
	public ObjectName[] getSubApplicationsObjectNames() {
	  Collection<ApplicationDomain> subApps = getInstance().getSubApplicationDomains().values();
	  ObjectName[] result = new ObjectName[subApps.size()];
	  int i=0;
	  for (ApplicationDomain subApp : subApps) {
	    result[i++] = MBeanManager.getInstance().getObjectNameForMBean(ApplicationDomainWrapper.getWrapper(subApp));
    }
		return result;
	}


  /**
   * start, stop and pause delegate directly, and any exception from the domain propagates to the
   * JMX caller.
   */
  @ManagedOperation(description = "starts the application", impact = MBeanOperationInfo.ACTION, params = {})
	@Override
	public void start() throws Exception {
    getInstance().start();
	}


  @ManagedOperation(description = "stops the application", impact = MBeanOperationInfo.ACTION, params = {})
	@Override
	public void stop() throws Exception {
    getInstance().stop();
	}


  @ManagedOperation(description = "pauses the application", impact = MBeanOperationInfo.ACTION, params = {})
	@Override
	public void pause() throws Exception {
    getInstance().pause();
	}


	@Override
	public boolean isRunning() {
		return getInstance().isRunning();
	}

	@Override
	public boolean isStopped() {
		return getInstance().isStopped();
	}

	@Override
	public boolean isPaused() {
		return getInstance().isPaused();
	}

	@Override
	public String getExecutionState() {
		// The state is converted with toString(), so JMX clients receive text rather than the
		// state object.
		return getInstance().getExecutionState().toString();
	}

  @Override
  public ObjectName getParentObjectName() {
    ApplicationDomain parentApplicationDomain = getInstance().getParentApplicationDomain();
    // A top-level domain has no parent and yields null; otherwise the parent's cached wrapper is
    // passed to MBeanManager.createObjectName.
    return (parentApplicationDomain!=null) ? MBeanManager.getInstance().createObjectName(getWrapper(parentApplicationDomain)) : null;
  }

	@Override
	public String getTypeName() {
	  return "FPM";
	}


}
