package com.raltetix.fpm.jmx.monitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Map used to store the proxy MBeans, keyed by their ObjectName. String keys
 * may be passed with or without the application domain part. The map cannot
 * be modified through put() or putAll().
 */
public class GenericMBeanProxyMap implements Map
{

	/**
	 * The domain is prefixed to String keys in get() that lack it.
	 */
	public GenericMBeanProxyMap(String domain)
	{
		domain_ = domain;
	}

	// map operations
	/**
	 * Removes all the proxies from the map.
	 */
	public void clear()
	{
		map_.clear();
		// The first level and the pending-parent lists are cleared too, so no stale links survive.
		root_.firstLevelBeans_.clear();
		parentsCache_.clear();
	}

	public boolean containsKey(Object key)
	{
		return map_.containsKey(key);
	}

	public boolean containsValue(Object value)
	{
		return map_.containsValue(value);
	}

	public Set entrySet()
	{
		return map_.entrySet();
	}

	public boolean equals(Object o)
	{
		return map_.equals(o);
	}

	public Object get(Object key)
	{
		// Allow for the IDs to be passed without the application domain part.
		// For instance, instead of the MBeanServer notation "job123:id=x,...",
		// allow callers to do a get("id=x,...")
		if (key instanceof String)
		{
			String keyString = (String) key;
			// With domain "job123", both get("id=x") and get("job123:id=x") look up ObjectName
			// "job123:id=x". A malformed string returns null instead of throwing.
			if (keyString.startsWith(domain_ + ":"))
			{
				try
				{
					ObjectName name = new ObjectName(keyString);
					return map_.get(name);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
			else
			{
				try
				{
					ObjectName name = new ObjectName(domain_ + ":" + keyString);
					return map_.get(name);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}
		else
		{
			// Non-String keys, normally ObjectNames, are looked up as given.
			return map_.get(key);
		}
	}

	public int hashCode()
	{
		return map_.hashCode();
	}

	public boolean isEmpty()
	{
		return map_.isEmpty();
	}

	public Set keySet()
	{
		return map_.keySet();
	}

	public Object put(Object key, Object value)
	{
		throw new UnsupportedOperationException("Cannot modify mbeans map");
	}

	public void putAll(Map t)
	{
		throw new UnsupportedOperationException("Cannot modify mbeans map");
	}

	public GenericMBeanProxy getRootMBean()
	{
		return root_;
	}

	/**
	 * The only insertion path. Proxies may arrive in any order: a child that arrives first waits
	 * in parentsCache_ until its parent is put.
	 */
	void put(LocalMBeanProxy proxy)
	{
		ObjectName on = proxy.getObjectName();
		ObjectName parentObjectName = proxy.getParentObjectName();
		// The proxy is stored before linking so that map_ already holds it when the parent check
		// runs.
		map_.put(on, proxy);
		// the id is kept: remove() needs it once the MBean is gone
		proxy.setCachedAttribute("id", proxy.getId());
		// Link the proxy to its parent; a proxy whose parent has not arrived yet waits for it.
		if (parentObjectName == null)
		{
			root_.firstLevelBeans_.put(proxy.getId(), proxy);
		}
		else if (map_.containsKey(parentObjectName))
		{
			((LocalMBeanProxy) map_.get(parentObjectName)).addChild(proxy);
		}
		else
		{
			// Pending lists are keyed by the ObjectName of the parent that has not arrived yet.
			List waiting = (List) parentsCache_.get(parentObjectName);
			if (waiting == null)
			{
				parentsCache_.put(parentObjectName, waiting = new LinkedList());
			}
			waiting.add(proxy);
		}
		// Children that arrived before this proxy are adopted now. Removing the entry ensures they
		// are adopted only once.
		List children = (List) parentsCache_.remove(on);
		if (children != null)
		{
			for (Iterator iter = children.iterator(); iter.hasNext();)
			{
				proxy.addChild((LocalMBeanProxy) iter.next());
			}
		}
	}

	public Object remove(Object key)
	{
		LocalMBeanProxy proxy = (LocalMBeanProxy) map_.remove(key);
		// Unlink the proxy from its parent, or from the first level when it has none.
		if (proxy != null && proxy.getParent() != null)
		{
			((LocalMBeanProxy) proxy.getParent()).removeChild(proxy);
		}
		else if (proxy != null)
		{
			// The two-argument remove unlinks the entry only if it still maps to this very proxy,
			// so another first-level proxy with the same id keeps its place.
			root_.firstLevelBeans_.remove(proxy.getId(), proxy);
			// nor does it wait any longer for its parent
			for (Iterator lists = parentsCache_.values().iterator(); lists.hasNext();)
				for (Iterator iter = ((List) lists.next()).iterator(); iter.hasNext();)
					if (iter.next() == proxy) iter.remove();
		}
		return proxy;
	}

	public int size()
	{
		return map_.size();
	}

	public Collection values()
	{
		return map_.values();
	}

	private Map map_ = new HashMap();

	private RootBean root_ = new RootBean();

	/** Application Domain used as a key in the JVM registry for the monitored beans. */
	private String domain_;

	/**
	 * Maps a parent ObjectName to the proxies whose parent has not been put yet.
	 */
	private Map parentsCache_ = new HashMap();

	/**
	 * Root of the proxy hierarchy, representing the application domain itself.
	 */
	private class RootBean implements GenericMBeanProxy
	{

		/**
		 * The root has no ObjectName and no parent. Its id is the domain.
		 */
		public ObjectName getObjectName()
		{
			return null;
		}

		public Map getChildren()
		{
			return Collections.unmodifiableMap(firstLevelBeans_);
		}

		public GenericMBeanProxy getParent()
		{
			return null;
		}

		public ObjectName getParentObjectName()
		{
			return null;
		}

		public String getId()
		{
			return domain_;
		}

		public String getTypeName()
		{
			return "Domain";
		}

		Map firstLevelBeans_ = new HashMap();

	}
}
