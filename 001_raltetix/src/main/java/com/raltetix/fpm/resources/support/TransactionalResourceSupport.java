package com.raltetix.fpm.resources.support;

import com.raltetix.fpm.resources.TransactionalResource;

/**
 * Base class of the resources taking part in the transaction of a process: commit and
 * rollback act on the current instance, if one is held.
 */
public abstract class TransactionalResourceSupport<RESOURCE_TYPE> extends ResourceSupport<RESOURCE_TYPE>
		implements TransactionalResource<RESOURCE_TYPE> {

	public TransactionalResourceSupport(String id) {
		super(id);
	}

	public void commitCurrentInstance() throws Exception {
		if (hasCurrentInstance()) {
			commitInstance(getCurrentInstance());
		}
	}

	public void rollbackCurrentInstance() throws Exception {
		if (hasCurrentInstance()) {
			rollbackInstance(getCurrentInstance());
		}
	}

	protected abstract void commitInstance(RESOURCE_TYPE instance) throws Exception;

	protected abstract void rollbackInstance(RESOURCE_TYPE instance) throws Exception;
}
