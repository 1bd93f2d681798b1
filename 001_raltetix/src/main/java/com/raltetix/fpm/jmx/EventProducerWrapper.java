/*
 * Exposes an EventProducer through JMX: lifecycle operations and state queries go straight to the
 * wrapped producer, and its parent is always the wrapper of its application domain. Its listeners
 * are reported as ObjectNames of the nodes they feed. Wrappers are shared per producer through the
 * static getWrapper cache.
 */
package com.raltetix.fpm.jmx;

import com.raltetix.fpm.BusinessProcess.EventInput2EventListenerAdapter;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.interceptors.EventProducerInterceptor.EventListenerWrapper;
import com.raltetix.fpm.jmx.annotations.ManagedAttribute;
import com.raltetix.fpm.nodes.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

public class EventProducerWrapper extends ParameterizedObjectWrapper<EventProducer<?>> implements EventProducerWrapperMBean {

  /**
   * Keyed by the raw EventProducer type, so a producer gets one wrapper whatever its type
   * parameter.
   */
  private static Map<EventProducer,EventProducerWrapper> wrappers_ = new HashMap<>();

  public static synchronized EventProducerWrapper getWrapper(EventProducer eventProducer) {
    if (!wrappers_.containsKey(eventProducer)) {
      wrappers_.put(eventProducer, new EventProducerWrapper(eventProducer));
    }
    return wrappers_.get(eventProducer);
  }

  private EventProducerWrapper(EventProducer<?> instance) {
    super(instance);
  }

	@Override
	public String getId() {
		return getInstance().getId();
	}

  @ManagedAttribute(description = "the listeners of events produced by this object")
	@Override
	public ObjectName[] getListeners() {
	    // A listener is first unwrapped if it is an instrumentation EventListenerWrapper. If it
	    // then adapts a business-process input, it is resolved to the node connected to that
	    // input's output and named through the node's wrapper. Any other listener leaves a null
	    // entry, so the array length always matches the listener count and positions line up with
	    // getListeners().
	    List<? extends EventListener> listeners = getInstance().getListeners();
	    ObjectName[] result = new ObjectName[listeners.size()];
	    int i=0;
	    for (EventListener listener : listeners) {
	      if (listener instanceof EventListenerWrapper) {
	        listener = ((EventListenerWrapper) listener).getListener();
	      }
	      if (listener instanceof EventInput2EventListenerAdapter) {
	    	BusinessProcessInput inputNode = ((EventInput2EventListenerAdapter) listener).getInput();
	        // The object connected to the input's output is cast to Node; anything else there
	        // throws ClassCastException to the caller.
	        result[i++] = MBeanManager
	          .getInstance()
	            .getObjectNameForMBean(NodeWrapper.getWrapper((Node) inputNode.getNodeConnectedToOut()));
	    	
	      } else {
	        result[i++] = null;
	      }
	    }
		return result;
	}
	
	@Override
  public String getExecutionState() {
    return getInstance().getExecutionState().toString();
  }

  @Override
  public boolean isPaused() {
    return getInstance().isPaused();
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
  public void pause() throws Exception {
    getInstance().pause();
  }

  @Override
  public void start() throws Exception {
    getInstance().start();
  }

  @Override
  public void stop() throws Exception {
    getInstance().stop();
  }

  @Override
  public ObjectName getParentObjectName() {
    // A producer's parent is always its application domain, never a process.
    return MBeanManager.getInstance().createObjectName(ApplicationDomainWrapper.getWrapper(getInstance().getApplicationDomain()));
  }
  
  @Override
  public String getCategoryName() {
    return "EventProducers";
  }  

  @Override
  public String getCategoryDisplayName() {
    return "Event producers";
  }  

	@Override
	public String getTypeName() {
	  return "EventProducer";
	}


}
