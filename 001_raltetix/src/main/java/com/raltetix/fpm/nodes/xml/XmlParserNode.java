/*
 * Parses an XML input stream into an object with JAXB, using the JAXBContext held by the
 * configured resource, and passes the result on as the node's output type.
 */
package com.raltetix.fpm.nodes.xml;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

@NodeBeautifier(description="Parse xml", category="XML")
public class XmlParserNode<BASE_TYPE extends Object> extends SingleExitInternalNodeSupport<InputStream, BASE_TYPE> {


	private Resource<JAXBContext> resource_;

	@Override
	protected BASE_TYPE perform(InputStream message) throws Exception {
		JAXBContext jc = resource_.getCurrentInstance();
		// A fresh Unmarshaller is made for every message, because JAXB unmarshallers are not
		// thread-safe and must not be shared.
		Unmarshaller u = jc.createUnmarshaller();
		// The cast is unchecked because of erasure, so a root element of the wrong class shows up
		// later as a ClassCastException where the caller uses the value.
		return (BASE_TYPE) u.unmarshal(message);
	}

	@ConfigParam(description="xml resource", required=true)
	public Resource<JAXBContext> getResource() {
		return resource_;
	}

	public void setResource(Resource<JAXBContext> resource) {
		this.resource_ = resource;
	}

}
