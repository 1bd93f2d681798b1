package com.raltetix.fpm.resources;

import com.raltetix.fpm.admin.config.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Singleton registry of the configured resources.
 */
public class ResourcesManager {

	private final static Logger logger_ = Logger.getLogger(ResourcesManager.class);
	
		private static ResourcesManager instance = null;

		private ResourcesManager() {
			super();
		}

		public static synchronized ResourcesManager getInstance()
		{
			if( instance == null )
			{
			       instance = new ResourcesManager();
			}
			return instance;
		}

		/*
		 * Cloning is refused in order to make this class a real singleton
		 */
		@Override
		public Object clone()
	        throws CloneNotSupportedException
	    {
			throw new CloneNotSupportedException();
	    }

	private Map<ResourceId<?>, Resource<?>> resources_ = new HashMap<ResourceId<?>, Resource<?>>();
	
	
	/**
	 * @param resource
	 * @throws ResourceCollisionException if a resource with the same id is already present
	 */
	public void addResource(Resource<?> resource) throws ResourceCollisionException {
		if(resources_.containsKey(resource.getResourceId())) throw new 
		ResourceCollisionException("A resource with id '"+resource.getResourceId()+"' has already been defined");
		resources_.put(resource.getResourceId(), resource);
	}
	
	@SuppressWarnings("unchecked")
	public <RESOURCE_TYPE> Resource<RESOURCE_TYPE> getResource(ResourceId<RESOURCE_TYPE> resourceId) 
	throws ResourceNotFoundException {
		Resource<RESOURCE_TYPE> resource = (Resource<RESOURCE_TYPE>) resources_.get(resourceId); 
		if (resource != null) {
			return resource;
		} else {
			throw new ResourceNotFoundException("Resource " + resourceId + " was not found");
		}
	}
	
	
	public <RESOURCE_TYPE> Resource<RESOURCE_TYPE> getResource(String resourceId) 
	throws ResourceNotFoundException {
		ResourceId<RESOURCE_TYPE> id = new ResourceId<RESOURCE_TYPE>(resourceId);
		return getResource(id);
	}

	public <RESOURCE_TYPE> RESOURCE_TYPE getCurrentInstance(ResourceId<RESOURCE_TYPE> resourceId) 
	throws Exception {
		return getResource(resourceId).getCurrentInstance();
	}
	
	public <RESOURCE_TYPE> RESOURCE_TYPE getNewInstance(ResourceId<RESOURCE_TYPE> resourceId)
	throws Exception {
		return getResource(resourceId).getNewInstance();
	}
	
	
	public void releaseResources() {
		for (Resource<?> resource : resources_.values()) {
			try{
				resource.releaseCurrentInstance();
			} catch(Throwable e) {
				logger_.error("Error releasing resource "+resource.getResourceId(), e);
			}
		}
	}

	public void init() throws ConfigurationException {
		for (Resource<?> resource : resources_.values()) {
			try {
				resource.init();
			} catch (Exception e) {
				throw new ConfigurationException("Error initializing resource " +
						resource.getResourceId(), e);
			}
		}
	}

	public void terminate() {
		for (Resource<?> resource : resources_.values()) {
			resource.terminate();
		}
	}

	/**
	 * Commit all the resources within a transaction if necessary.
	 * If a the commit fails throws an exception.
	 * @throws Exception
	 */
	public void commitResources() throws Exception {
		//TODO must be done only with resources belonging to a transaction
		for (Resource<?> resource : resources_.values()) {
			if(resource instanceof TransactionalResource<?>) {
				try {
					((TransactionalResource<?>)resource).commitCurrentInstance();
				} catch(Throwable e) {
					logger_.error("Exception committing resource "+resource.getResourceId(), e);
					throw new Exception(e);
				}				
			}
		}
	}
	
	/**
	 * Rollback all the resources within a transaction if necessary.
	 * @throws Exception
	 */
	public void rollbackResources() throws Exception {
		boolean exception = false;
		for (Resource<?> resource : resources_.values()) {
			if(resource instanceof TransactionalResource<?>) {
				try {
					((TransactionalResource<?>)resource).rollbackCurrentInstance();
				} catch(Throwable e) {
					//since if an exception occur anyway we muste continue rolling back other resources
					logger_.error("Exception in resource "+resource.getResourceId()+ " rollback", e);
					exception = true;
				}				
			}
		}
		if(exception)  throw new Exception("Exception on resources rollback");
		//TODO si potrebbe propagare l'eccezzione catturata, ma che informazioni otteniamo?
		//no so bene quale risorsa ha avuto il problema, e questi errori sono terribili in quanto
		//li riceviamo quando le transazioni stanno fallendo
	}
}
