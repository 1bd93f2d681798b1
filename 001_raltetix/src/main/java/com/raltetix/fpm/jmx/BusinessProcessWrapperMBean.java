package com.raltetix.fpm.jmx;

import java.util.Date;
import java.util.Map;

import javax.management.ObjectName;

public interface BusinessProcessWrapperMBean extends CategorizedMBean  {
	public Map getNodes();
	public Map getSubprocesses();
  public ObjectName[] getNodesObjectNames();
  public Object getContextAttribute(String contextAttributeName);
  public String[] getContextAttributesNames();
  public String getUserId();
  public Date getProcessStartTime();
  public boolean isBusy();
}
