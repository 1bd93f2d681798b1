package com.raltetix.fpm.resources.support;

import com.raltetix.fpm.resources.Resource;
import com.raltetix.fpm.resources.ResourceId;

/**
 * Base class of the resources: the current instance is created on first use, held by the
 * thread running the process, and closed when released.
 */
public abstract class ResourceSupport<RESOURCE_TYPE> implements Resource<RESOURCE_TYPE> {

	private ResourceId<RESOURCE_TYPE> resourceId_;
	private ThreadLocal<RESOURCE_TYPE> currentInstance_ = new ThreadLocal<RESOURCE_TYPE>();

	public ResourceSupport(String id) {
		resourceId_ = new ResourceId<RESOURCE_TYPE>(id);
	}

	public ResourceId<RESOURCE_TYPE> getResourceId() {
		return resourceId_;
	}

	public RESOURCE_TYPE getCurrentInstance() throws Exception {
		if (currentInstance_.get() == null) {
			currentInstance_.set(getNewInstance());
		}
		return currentInstance_.get();
	}

	public void releaseCurrentInstance() throws Exception {
		RESOURCE_TYPE instance = currentInstance_.get();
		if (instance != null) {
			currentInstance_.remove();
			closeInstance(instance);
		}
	}

	/**
	 * @return true if an instance is held, which commit and rollback then act on
	 */
	protected boolean hasCurrentInstance() {
		return currentInstance_.get() != null;
	}

	protected abstract void closeInstance(RESOURCE_TYPE instance) throws Exception;
}
