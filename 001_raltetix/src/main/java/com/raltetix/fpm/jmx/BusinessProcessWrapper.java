/*
 * Exposes a BusinessProcess through JMX by forwarding context attributes, id, user and start time
 * to the wrapped process. Its nodes and sub-processes are reported as ObjectNames of their shared
 * NodeWrapper and BusinessProcessWrapper instances. The parent is either the enclosing process or,
 * for a top-level process, the owning ApplicationDomainWrapper, and for sub-processes the type
 * name carries the nesting depth.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.nodes.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class BusinessProcessWrapper extends ParameterizedObjectWrapper<BusinessProcess> implements BusinessProcessWrapperMBean {

  /**
   * One wrapper per process, created lazily under the class lock in getWrapper and shared by every
   * later lookup.
   */
  private static Map<BusinessProcess,BusinessProcessWrapper> wrappers_ = new HashMap<>();

  public static synchronized BusinessProcessWrapper getWrapper(BusinessProcess process) {
    if (!wrappers_.containsKey(process)) {
      wrappers_.put(process, new BusinessProcessWrapper(process));
    }
    return wrappers_.get(process);
  }

  private BusinessProcessWrapper(BusinessProcess instance) {
    super(instance);
  }

  /**
   * Cached nesting depth; -1 marks it as not yet computed, because a real depth is never negative.
   */
  private int nestingLevel_ = -1;


	@Override
	public Object getContextAttribute(String name) {
		return getInstance().getContextAttribute(name);
	}

	@Override
	public String[] getContextAttributesNames() {
		return getInstance().getContextAttributesNames();
	}

	@Override
	public String getId() {
		return getInstance().getId();
	}

	@Override
	public Map<String, ObjectName> getNodes() {
	  // Each node keeps its key, and its value is replaced by the ObjectName of the node's shared
	  // wrapper; the result is read-only.
	  Map<String, ObjectName> result = new HashMap<>();
	  Set<Map.Entry<String, Node>> entries = getInstance().getNodes().entrySet();
	  for (Map.Entry<String, Node> entry : entries) {
      MBeanManager instance = MBeanManager.getInstance();
      Node node = entry.getValue();
      ObjectName object =  instance.getObjectNameForMBean(NodeWrapper.getWrapper(node));
      result.put(entry.getKey(), object);
    }
		return Collections.unmodifiableMap(result);
	}
	
	@Override
  public Map<String, ObjectName> getSubprocesses() {
	  Map<String, ObjectName> result = new HashMap<>();
    for (Map.Entry<String, BusinessProcess> entry : getInstance().getSubProcesses().entrySet()) {
      MBeanManager instance = MBeanManager.getInstance();
      BusinessProcess subprocess = entry.getValue();
      ObjectName object = instance.getObjectNameForMBean(BusinessProcessWrapper.getWrapper(subprocess));
      result.put(entry.getKey(), object);
    }
    return Collections.unmodifiableMap(result);
  }


  @Override
	public ObjectName[] getNodesObjectNames() {
	  Collection<Node> nodes = getInstance().getNodes().values();
	  ObjectName[] result = new ObjectName[nodes.size()];
	  int i=0;
	  for (Node node : nodes) {
	    result[i++] = MBeanManager.getInstance().getObjectNameForMBean(NodeWrapper.getWrapper(node));
    }
		return result;
	}

	@Override
	public String getUserId() {
		return getInstance().getUserId();
	}

	@Override
	public Date getProcessStartTime() {
		return getInstance().getProcessStartTime();
	}

  @Override
  public ObjectName getParentObjectName() {
    // A sub-process names its parent process's wrapper; any other process names the wrapper of its
    // owning application domain.
    if (getInstance().isSubProcess()) {
     return MBeanManager.getInstance().createObjectName(getWrapper(getInstance().getParentProcess()));
    } else {
     return MBeanManager.getInstance().createObjectName(ApplicationDomainWrapper.getWrapper(getInstance().getApplicationDomain()));
    }

  }
	
	@Override
  public String getCategoryName() {
    return "BusinessProcesses";
  }  

	/**
	 * Counts parent hops until it reaches a process that is not a sub-process; for example, a
	 * process under a sub-process of a top-level process gives 2. The value is computed once and
	 * cached, so later changes to the parent chain are not reflected.
	 */
	private int getNestingLevel() {
	  if (nestingLevel_==-1) {
	    BusinessProcess p = getInstance();
	    int count = 0;
	    while (p.isSubProcess()) {
	      p = p.getParentProcess();
	      count++;
      }
	    nestingLevel_ = count;
	  }
	  return nestingLevel_;
	}

  @Override
  public String getCategoryDisplayName() {
    return "Business processes";
  }  
	
	@Override
	public String getTypeName() {
	  // Depth 0 gives "BusinessProcess" and depth 2 gives "BusinessProcess2".
	  return  getNestingLevel()>0 ? "BusinessProcess" + String.valueOf(getNestingLevel()) : "BusinessProcess";
	}

  @Override
  public boolean isBusy() {
    return getInstance().isBusy();
  }  

}
