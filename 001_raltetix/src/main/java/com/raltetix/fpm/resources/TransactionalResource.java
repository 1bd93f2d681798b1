/*
 * Adds commit and rollback of the current instance to a resource.
 */
package com.raltetix.fpm.resources;

public interface TransactionalResource<RESOURCE_TYPE> extends Resource<RESOURCE_TYPE> {

	void commitCurrentInstance() throws Exception;
	void rollbackCurrentInstance() throws Exception;
}
