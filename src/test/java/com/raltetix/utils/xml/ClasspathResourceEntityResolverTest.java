/*
 * Checks that the shared resolver maps known public IDs to DTD copies on the classpath, whatever
 * system ID is given. For an unknown public ID it returns null, which under SAX leaves resolution
 * to the parser.
 */
package com.raltetix.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ClasspathResourceEntityResolverTest
{
	@Test
	void publicIdOfTheCatalogResolvesToTheCopyOnTheClasspath() throws Exception
	{
		ClasspathResourceEntityResolver resolver = ClasspathResourceEntityResolver.getInstance();
		InputSource source = resolver.resolveEntity("-//Hibernate/Hibernate Mapping DTD 3.0//EN", "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");

		// The returned system ID is the path of the classpath resource, not the web address passed
		// in.
		assertEquals("/org/hibernate/hibernate-mapping-3.0.dtd", source.getSystemId());
		assertTrue(IOUtils.toString(source.getByteStream(), "UTF-8").contains("<!ELEMENT hibernate-mapping"));
		// The log4j public ID resolves even with a bare relative system ID.
		assertTrue(IOUtils.toString(resolver.resolveEntity("-//APACHE//DTD LOG4J 1.2//EN", "log4j.dtd").getByteStream(), "UTF-8").contains("log4j:configuration"));
		assertNull(resolver.resolveEntity("-//Unknown//EN", null));
	}
}
