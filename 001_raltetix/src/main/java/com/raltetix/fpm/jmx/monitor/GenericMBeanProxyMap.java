package com.raltetix.fpm.jmx.monitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class GenericMBeanProxyMap implements Map {
	
	private Map map_=new HashMap();
	private RootBean root_=new RootBean();
	private String domain_;
	
	private Map parentsCache_=new HashMap();
	
	public GenericMBeanProxyMap(String domain){
		domain_=domain;
	}
	
	public void clear() {
		map_.clear();
	}

	public boolean containsKey(Object key) {
		return map_.containsKey(key);
		
	}

	public boolean containsValue(Object value) {
		return map_.containsValue(value);
	}

	public Set entrySet() {
		return map_.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		return map_.equals(o);
	}

	public Object get(Object key) {
		if(key instanceof String) {
			String stringKey=(String)key;
			if(stringKey.startsWith(domain_+":")) {
				try {
					return map_.get(new ObjectName(stringKey));
				} catch (Exception e) {
					//ObjectNameParsingError
					return null;
				} 
			}else {
				try {
					return map_.get(new ObjectName(domain_+":"+stringKey));
				} catch (Exception e) {
					return null;
				} 
			}
		}else {
			return map_.get(key);
		}
		
	}

	@Override
	public int hashCode() {
		return map_.hashCode();
	}

	public boolean isEmpty() {
		return map_.isEmpty();
	}

	public Set keySet() {
		return map_.keySet();
	}

	public Object put(Object key, Object value) {
		throw new UnsupportedOperationException("Cannot modify mbeans map");
	}

	public void putAll(Map t) {
		throw new UnsupportedOperationException("Cannot modify mbeans map");		
	}

	public Object remove(Object key) {
		LocalMBeanProxy beanToRemove=(LocalMBeanProxy)map_.remove(key);
		return beanToRemove;
	}

	public int size() {
		return map_.size();
	}

	public Collection values() {
		return map_.values();
	}

	public GenericMBeanProxy getRootMBean() {
		return root_;
	}
	
	void put(LocalMBeanProxy mbean) {
		ObjectName objectName=mbean.getObjectName();
		mbean.getParentObjectName();
		map_.put(objectName, mbean);
	}
	
	private class RootBean implements GenericMBeanProxy{

		Map firstLevelBeans_=new HashMap();
		
		public ObjectName getObjectName() {
			return null;
		}

		public Map getChildren() {
			return Collections.unmodifiableMap(firstLevelBeans_);
		}

		public GenericMBeanProxy getParent() {
			return null;
		}

		public ObjectName getParentObjectName() {
			return null;
		}

		public String getId() {
			return domain_;
		}

		public String getTypeName() {
			return "Domain";
		}
		
	}

	
}
