/*
 * Resolves XML external entities such as DTDs and schemas by mapping public ids or schema
 * namespaces to URIs listed in an xmlcatalog.xml resource found next to this class on the
 * classpath. One lazily created instance reads the catalog once in its constructor into a map.
 * resolveEntity then looks the public id up in that map, swaps in the mapped URI on a hit, and
 * opens it either as a classpath resource or as a URL stream. If the catalog is missing or fails
 * to parse, the error is logged and the map stays empty, so every lookup falls back to the
 * caller's system id.
 */
package com.raltetix.utils.xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ClasspathResourceEntityResolver implements EntityResolver {
    private Logger logger_ = Logger.getLogger(ClasspathResourceEntityResolver.class);
    private static ClasspathResourceEntityResolver instance_;
    /**
     * DTD public ids and schema namespaces share this one map; schemas are loaded second, so a
     * namespace equal to a public id overwrites that DTD entry.
     */
    private Map<String, String> entries_ = new HashMap<String, String>();

    public static ClasspathResourceEntityResolver getInstance() {
        if (instance_ == null) {
            instance_ = new ClasspathResourceEntityResolver();
        }

        return instance_;
    }

    @SuppressWarnings("unchecked")
    private ClasspathResourceEntityResolver() {
        // A relative resource name resolves against this class's package, so the catalog must sit
        // at com/raltetix/utils/xml/xmlcatalog.xml.
        InputStream in = ClasspathResourceEntityResolver.class
                .getResourceAsStream("xmlcatalog.xml");

        if (in == null) {
            logger_.error("Unable to parse xml catalog: resource "
                    + ClasspathResourceEntityResolver.class.getPackage().getName().replace('.', '/')
                    + "/xmlcatalog.xml not found in "
                    + "classpath");
        } else {
            SAXReader reader = new SAXReader();
            try {
                Document document = reader.read(in);
                Element rootElement = document.getRootElement();
                Namespace namespace = rootElement.getQName().getNamespace();
                // Only children whose local name is "dtd" and whose namespace matches the root
                // element's namespace are picked up; differently qualified children are ignored.
                List<Element> dtdNodes = rootElement.elements(new QName("dtd",
                        namespace));

                for (Element element : dtdNodes) {
                    String publicId = element.attributeValue("public-id");
                    String uri = element.attributeValue("uri");

                    entries_.put(publicId, uri);

                    if (logger_.isDebugEnabled()) {
                        logger_.debug("Found dtd declaration in catalog: " +
                                "publicId = '" + publicId + "', uri = '" + uri + "'");
                    }
                }

                List<Element> schemaNodes = rootElement.elements(new QName(
                        "schema", namespace));

                for (Element element : schemaNodes) {
                    String schemaNamespace = element.attributeValue("namespace");
                    String uri = element.attributeValue("uri");

                    entries_.put(schemaNamespace, uri);

                    if (logger_.isDebugEnabled()) {
                        logger_.debug("Found schema declaration in catalog: " +
                                "namespace = '" + schemaNamespace + "', uri = '" + uri + "'");
                    }
                }
            } catch (DocumentException exc) {
                logger_.error("Unable to parse xml catalog", exc);
            } finally {
                // Runs after both a successful parse and a DocumentException, so the catalog
                // stream is always closed.
                IOUtils.closeQuietly(in);
            }
        }
    }

    public InputSource resolveEntity(String publicId, String systemId)
            throws IOException {
        logger_.debug("publicId: " + publicId);
        logger_.debug("systemId: " + systemId);

        if (entries_.containsKey(publicId)) {
            systemId = entries_.get(publicId);
        }

        // Returning null tells the SAX parser to resolve the entity with its own default handling.
        if (systemId != null) {
            InputStream in;

            // "classpath://" uris are loaded as resources relative to this class
            if (systemId.startsWith("classpath://")) {
                systemId = systemId.substring("classpath://".length());
                in = getClass().getResourceAsStream(systemId);

                if (in == null) {
                    throw new FileNotFoundException("Uri " + systemId + " cannot be located in classpath");
                }
            } else {
                // Any other system id must be an absolute URL; otherwise the constructor throws
                // MalformedURLException, which is an IOException.
                URL url = new URL(systemId);
                in = url.openStream();
            }

            InputSource inputSource = new InputSource(in);
            inputSource.setPublicId(publicId);
            inputSource.setSystemId(systemId);

            return inputSource;
        } else {
            return null;
        }
    }

    public static void main(String[] args) {
        BasicConfigurator.configure();
        try {
            // With a public id missing from the catalog, "foo" is kept and fails as a URL, so the
            // stack trace is printed instead.
            InputSource in = ClasspathResourceEntityResolver.getInstance().resolveEntity("-//Hibernate/Hibernate Configuration DTD 3.0//EN", "foo");
            System.out.println(in.getPublicId());
            System.out.println(in.getSystemId());

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
