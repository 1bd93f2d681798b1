package com.raltetix.fpm.resources;

import org.hibernate.Session;

/**
 * A facade over ResourcesManager that types lookups as Session.
 */
@SuppressWarnings("unchecked")
@Deprecated
public class HibernateResourcesManager {
	private static HibernateResourcesManager instance_ = null;
	
	public static HibernateResourcesManager getInstance() {
		if(instance_ == null) {
			instance_ = new HibernateResourcesManager();
		}
		return instance_;
	}
	
	private HibernateResourcesManager() {
		
	}

	/**
	 * Each call asks ResourcesManager for a new instance, while getResource returns the current
	 * one.
	 */
	public Session getNewSession(String resourceName) throws Exception {
		//TODO check if the resource is there and it is an Hibernate resource
		//i.e. implements Resource<Session>, throw Exception otherwise
		return ResourcesManager.getInstance().getNewInstance(new ResourceId<Session>(resourceName));
	}
	
	
	public Session getResource(String resourceName) throws Exception {
		//TODO check if the resource is there and it is an Hibernate resource
		//i.e. implements Resource<Session>, throw Exception otherwise
		return ResourcesManager.getInstance().getCurrentInstance(new ResourceId<Session>(resourceName));
	}
}
