/*
 * A standard JMX management interface in which each getter becomes a read-only attribute, giving
 * three collections both as maps and as ObjectName arrays.
 */
package com.raltetix.fpm.jmx;

import java.util.Map;

import javax.management.ObjectName;

public interface ApplicationDomainWrapperMBean extends ControllableProcessMBean {

  public Map getEventProducers();

  public ObjectName[] getEventProducersObjectNames();

  public Map getBusinessProcesses();
  
  public ObjectName[] getBusinessProcessesObjectNames();

  public Map getSubApplications();
  
  public ObjectName[] getSubApplicationsObjectNames();

}
