package com.raltetix.fpm.jmx.monitor;

import com.raltetix.fpm.jmx.GenericMBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;

class GenericMBeanProxyImpl implements LocalMBeanProxy{

	
	private ObjectName objectName_;
	private Map childrenMBeans_ = new HashMap();
	private GenericMBeanProxy parentMBean_;
	private GenericMBean proxyInstance_;
	private Map localAttributeValues_=new HashMap();
	private MBeanInfo beanInfo_;

	public GenericMBeanProxyImpl(GenericMBean proxyInstance, ObjectName objectName,MBeanInfo beanInfo){
		proxyInstance_=proxyInstance;
		beanInfo_=beanInfo;
		objectName_=objectName;
	}
	
	public Map getChildren() {
		return Collections.unmodifiableMap(childrenMBeans_);
	}

	public GenericMBeanProxy getParent() {
		return parentMBean_;
	}
	
	public ObjectName getParentObjectName(){
		return proxyInstance_.getParentObjectName();
	}
	
	public String getId(){
		return proxyInstance_.getId();
	}
	
	public String getTypeName(){
		return proxyInstance_.getTypeName();
	}
	
	public void setParent(GenericMBeanProxy parent){
		parentMBean_=parent;
	}
	
	public void addChild(LocalMBeanProxy child){
		childrenMBeans_.put(child.getId(), child);
		child.setParent(this);
	}
	
	public void removeChild(LocalMBeanProxy child){
		childrenMBeans_.remove(child.getId());
		child.setParent(null);
	}

	public ObjectName getObjectName() {
		return objectName_;
	}
	
	@Override
	public int hashCode(){
		return objectName_.hashCode();
	}

	public void setCachedAttribute(String attributeName, Object newValue) {
		localAttributeValues_.put(attributeName,newValue);
	}

	public boolean hasCachedAttribute(String attributeName) {
		return localAttributeValues_.containsKey(attributeName);
	}

	public Object getCachedAttribute(String attributeName) {
		return localAttributeValues_.get(attributeName);
	}
	
	@Override
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		MBeanAttributeInfo[] attributes = beanInfo_.getAttributes();
		Class[] emptyParamsTypes=new Class[0];
		Object[] emptyParamsValues=new Object[0];
		for (int i = 0; i < attributes.length; i++) {
			buffer.append(attributes[i].getName()).append("(").append(attributes[i].getDescription()).append(")").append("=");
			//TODO manage complex types and lists
			String methodName=(attributes[i].isIs()?"is":"get")+StringUtils.capitalize(attributes[i].getName());
			try {
				String value=proxyInstance_.getClass().getMethod(methodName, emptyParamsTypes).invoke(proxyInstance_,emptyParamsValues).toString();
				buffer.append(value);
				if(i<attributes.length-1){
					buffer.append(", ");
				}
			} catch (Exception e) {
				buffer.append("Error getting value: "+e.getMessage());
			} 
			
		}
		return buffer.toString();
	}

}
