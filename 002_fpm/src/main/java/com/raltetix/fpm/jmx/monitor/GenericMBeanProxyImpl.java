package com.raltetix.fpm.jmx.monitor;

import com.raltetix.fpm.jmx.GenericMBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;

/**
 * Local side of a proxy: its parent, children and cached attributes. GenericMBean calls are
 * delegated to the proxy instance, so they pass through the handler's cache or reach the remote
 * MBean.
 */
class GenericMBeanProxyImpl implements LocalMBeanProxy
{

	public GenericMBeanProxyImpl(GenericMBean proxyInstance, ObjectName objectName, MBeanInfo beanInfo)
	{
		proxyInstance_ = proxyInstance;
		beanInfo_ = beanInfo;
		objectName_ = objectName;
	}

	// --------------- Implementation of GenericMBeanProxy interface methods
	public Map getChildren()
	{
		// Read-only view; the tree changes only through addChild and removeChild.
		return Collections.unmodifiableMap(childrenMBeans_);
	}

	public GenericMBeanProxy getParent()
	{
		return parentMBean_;
	}

	public ObjectName getParentObjectName()
	{
		return proxyInstance_.getParentObjectName();
	}

	// --------------- Implementation of GenericMBean interface methods
	public String getId()
	{
		return proxyInstance_.getId();
	}

	public String getTypeName()
	{
		return proxyInstance_.getTypeName();
	}

	// ---------------- Implementation of LocalMBeanProxy interface
	public void setParent(GenericMBeanProxy parent)
	{
		parentMBean_ = parent;
	}

	public void addChild(LocalMBeanProxy mbean)
	{
		// Children are keyed by id, so a second child with the same id replaces the earlier entry.
		childrenMBeans_.put(mbean.getId(), mbean);
		// The back link is set here, so callers only need to call addChild.
		mbean.setParent(this);
	}

	/**
	 * Removes one of the children from this mbean proxy object
	 */
	public void removeChild(LocalMBeanProxy mbean)
	{
		childrenMBeans_.remove(mbean.getId());
		mbean.setParent(null);
	}

	public ObjectName getObjectName()
	{
		return objectName_;
	}

	public int hashCode()
	{
		return objectName_.hashCode();
	}

	public void setCachedAttribute(String attrName, Object attrValue)
	{
		localAttributeValues_.put(attrName, attrValue);
	}

	public boolean hasCachedAttribute(String attributeName)
	{
		// containsKey counts a cached null as present, so the handler returns null without
		// querying the remote MBean.
		return localAttributeValues_.containsKey(attributeName);
	}

	public Object getCachedAttribute(String attrName)
	{
		return localAttributeValues_.get(attrName);
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		MBeanAttributeInfo[] attrInfo = beanInfo_.getAttributes();
		// Each getter name is built from the attribute info: queueSize becomes getQueueSize, and
		// an "is" attribute busy becomes isBusy. Output looks like "queueSize(desc)=3,
		// busy(desc)=true".
		Class[] types = new Class[0]; // For getters there are no parameters.
		Object[] args = new Object[0];
		for (int i = 0; i < attrInfo.length; i++)
		{
			result.append(attrInfo[i].getName()).append("(").append(attrInfo[i].getDescription())
					.append(")=");
			String attrPrefix = attrInfo[i].isIs() ? "is" : "get";
			String methodName = new StringBuffer(attrPrefix).append(
					StringUtils.capitalize(attrInfo[i].getName())).toString();
			try
			{
				// Goes through the proxy instance, so each value may come from the cache or from a
				// remote call. A failure is written into the text instead of being thrown.
				Object returnedValue = proxyInstance_.getClass().getMethod(methodName, types).invoke(
						proxyInstance_, args);
				result.append(returnedValue.toString());
				if (i < attrInfo.length - 1)
				{
					result.append(", ");
				}
			}
			catch (Exception e)
			{
				result.append(new StringBuffer("Error getting value: ").append(e.getMessage())
						.toString());
			}
		}
		return result.toString();
	}

	// -------------- Attributes

	private ObjectName objectName_;

	/**
	 * Keeps the values of some of the exposed attributes (which have remote
	 * notifications associated); the values are updated whenever a notification is
	 * received. By default, all the attributes are read from the remote Agent, but
	 * for the last-value case we avoid querying if the particular attribute has a
	 * value in this Map. The key for this Map's entries will be the unique attribute
	 * name, and the value will be an Object containing the attribute's value.
	 */
	private Map localAttributeValues_ = Collections.synchronizedMap(new HashMap());

	/** Map of children mbeans. */
	private Map childrenMBeans_ = new HashMap();

	/** Parent mbean. */
	private GenericMBeanProxy parentMBean_;

	/** Proxy object used to query the remote MBean. */
	private GenericMBean proxyInstance_;

	private MBeanInfo beanInfo_;

}
