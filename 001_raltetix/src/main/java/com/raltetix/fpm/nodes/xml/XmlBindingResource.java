/*
 * Supplies a JAXB context built once in init from the configured packages string. getNewInstance
 * hands back that same context on every call, so init must run before any instance is requested,
 * or null is returned.
 */
package com.raltetix.fpm.nodes.xml;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.resources.support.ResourceSupport;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class XmlBindingResource extends ResourceSupport<JAXBContext> {


	private String packages_;
	private JAXBContext context_;

	public XmlBindingResource(String id) {
		super(id);
	}

	/**
	 * Nothing is released here, because every instance is the one shared context.
	 */
	@Override
	protected void closeInstance(JAXBContext instance) {
	}

	public JAXBContext getNewInstance() throws JAXBException {
		return context_;
	}

	public void init() throws Exception {
		context_ = JAXBContext.newInstance(packages_);
	}

	public void terminate() {
		
	}

	@ConfigParam(description="packages where the binded classes reside", required=true)
	public String getPackages() {
		return packages_;
	}

	public void setPackages(String packages) {
		this.packages_ = packages;
	}

	public void test() throws Exception {
	}
}
