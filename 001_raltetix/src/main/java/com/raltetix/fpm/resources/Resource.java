package com.raltetix.fpm.resources;

public interface Resource<RESOURCE_TYPE> {
	ResourceId<RESOURCE_TYPE> getResourceId();
	/**
	 * The first time this method is called, must create a new instance
	 * If a current instance is already held, it must be returned
	 * IF an instance is queued, it must be returned
	 * In any case, subsequent call to this method do not have any effects
	 * 
	 * @throws Exception
	 */
	RESOURCE_TYPE getCurrentInstance() throws Exception;
	void releaseCurrentInstance() throws Exception;
	RESOURCE_TYPE getNewInstance() throws Exception;
	
	/**
	 * This method is called once, before this resource take parte in an execution.
	 * @throws Exception
	 */
	void init() throws Exception;
	
	/**
	 * This method is called once, at the end of resource usage.
	 */
	void terminate();

	void test() throws Exception;
}
