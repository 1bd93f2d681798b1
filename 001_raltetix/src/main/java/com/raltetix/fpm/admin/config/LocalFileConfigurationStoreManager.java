/*
 * Keeps runtime parameter values for application domains, business processes, event producers and
 * nodes in one XML file per application domain. Each get or set first works out the object's
 * domain, then reuses or creates that domain's cached file handler. The handler reads its file
 * once, when it is created, and afterwards works on the document in memory. Reads walk the element
 * path and return null at the first missing level. Writes create any missing level and then
 * rewrite the whole file.
 */
package com.raltetix.fpm.admin.config;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.nodes.Node;
import com.raltetix.utils.xml.ClasspathResourceEntityResolver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * A runtime configuration store manager that stores data in local XML files in
 * the given configuration folder. <br/>
 * One file is created per ApplicationDomain, with all the components grouped
 * according to the following structure: <br/>
 * <code><br/>
 * &lt;fpm-runtime-configuration&gt; <br/>
 * 	&lt;application-domain id="domain-1"&gt; <br/>
 * 		&lt;business-process id="bp-1"&gt; <br/>
 * 			&lt;node id="node-1"&gt; <br/>
 * 				&lt;params&gt; <br/>
 * 					&lt;param-name&gt;<em>param value</em>&lt;/param-name&gt; <br/>
 * ...<br/>
 * 	&lt;event-producer id="event-producer-1"&gt; <br/>
 * 		...<br/>
 * &lt;/fpm-runtime-configuration&gt; <br/>
 * </code>
 */
public class LocalFileConfigurationStoreManager implements RuntimeConfigurationStoreManager {
	
	private static final Logger logger = Logger.getLogger(LocalFileConfigurationStoreManager.class);
	
	private File configFolder_;
	/**
	 * Holds one handler per domain key, created on first use and kept for the life of this
	 * manager. Each domain file is therefore read at most once here, and later edits made to the
	 * file elsewhere are not seen.
	 */
	private Map<ApplicationDomain,ApplicationDomainFileHandler> handlers_;

	
	public LocalFileConfigurationStoreManager(File configFolder) {
		configFolder_ = configFolder;
		handlers_ = new HashMap<ApplicationDomain, LocalFileConfigurationStoreManager.ApplicationDomainFileHandler>();
	}
	
	@Override
	public String getParameterValue(Object parameterizedObject, String parameterName) {
		return getHandlerForObject(parameterizedObject).getParameterValue(parameterizedObject, parameterName);
	}
	
	@Override
	public void setParameterValue(Object parameterizedObject, String parameterName, String value) {
		getHandlerForObject(parameterizedObject).setParameterValue(parameterizedObject, parameterName, value);
	}
	
	/**
	 * Nodes are mapped to their domain through their business process. A null object matches no
	 * branch, so building the exception message throws NullPointerException.
	 */
	private ApplicationDomainFileHandler getHandlerForObject(Object parameterizedObject) {
		ApplicationDomain domain;
		if (parameterizedObject instanceof ApplicationDomain) {
			domain = (ApplicationDomain) parameterizedObject;
		} else if (parameterizedObject instanceof BusinessProcess) {
			domain = ((BusinessProcess)parameterizedObject).getApplicationDomain();
		} else if (parameterizedObject instanceof EventProducer) {
			domain = ((EventProducer)parameterizedObject).getApplicationDomain();
		} else if (parameterizedObject instanceof Node) {
			domain = ((Node)parameterizedObject).getBusinessProcess().getApplicationDomain();
		} else {
			throw new UnsupportedOperationException("Cannot store runtime parameters for object of class " + parameterizedObject.getClass());
		}
		ApplicationDomainFileHandler applicationDomainFileHandler = handlers_.get(domain);
		if (applicationDomainFileHandler == null) {
			applicationDomainFileHandler = new ApplicationDomainFileHandler(domain);
			handlers_.put(domain, applicationDomainFileHandler);
		}
		return applicationDomainFileHandler;
	}
	

	
	/**
	 * Owns the in-memory document for one domain. As an inner class it uses the enclosing
	 * manager's configFolder_ and logger.
	 */
	private class ApplicationDomainFileHandler {
		private Document doc_;
		private File file_;
		private ApplicationDomain application_;
		
		
		
		
		public ApplicationDomainFileHandler(ApplicationDomain application) {
			application_ = application;
			// For a domain with id "d1" the file is "d1-config.xml" inside the configuration
			// folder.
			file_ = new File(configFolder_, application.getId()+"-config.xml");
			
			
			if (file_.exists()) {
				SAXReader reader = new SAXReader();
				// External entities referenced by the file are resolved through
				// ClasspathResourceEntityResolver.
				reader.setEntityResolver(ClasspathResourceEntityResolver.getInstance());
				try {
					doc_ = reader.read(file_);
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
			// a file that cannot be read is replaced, as if there were none
			if (doc_ == null) {
				// The new document declares the encoding named by the file.encoding property.
				// Nothing reaches disk until the first set.
				doc_ = DocumentFactory.getInstance().createDocument(System.getProperty("file.encoding"));
				doc_.addElement("fpm-runtime-configuration");
			}
			
			
		}





		public void setParameterValue(Object parameterizedObject, String parameterName, String value) {
			// With create set to true, every missing ancestor element is added, so element is
			// never null here.
			Element element = findComponentElement(parameterizedObject, true);
			Element paramsElement = element.element("params");
			if (paramsElement == null) {
				paramsElement = element.addElement("params");
			}
			
			// The parameter name becomes the element's tag name, and only the first child with
			// that name is read or updated.
			Element paramElement = paramsElement.element(parameterName);
			
			if (paramElement == null) {
				paramElement = paramsElement.addElement(parameterName);
			}
			
			paramElement.setText(ConfigurationHelper.toString(value));
			
			
			// Every set rewrites the whole file. A failed write is only logged, so the in-memory
			// value stays changed even if the file doesn't hold it.
			try {
				saveFile();
			} catch (IOException e) {
				logger.error("Unable to save configuration file for application domain '"+application_.getId()+"'",e);
			}
			
		}
		
		
		/**
		 * Never adds elements. It returns null when the component, its params element or the
		 * parameter is missing. For node n1 in process p2, whose parent is p1 in domain d1, the
		 * path read is
		 * application-domain[d1]/business-process[p1]/business-process[p2]/node[n1]/params/<name>.
		 */
		public String getParameterValue(Object parameterizedObject, String parameterName) {
			Element element = findComponentElement(parameterizedObject, false);
			if (element == null) return null;
			
			Element paramsElement = element.element("params");
			if (paramsElement == null) return null;
			
			Element paramElement = paramsElement.element(parameterName);
			if (paramElement == null) return null;
			
			// An element with no text gives an empty string, not null.
			return paramElement.getText();
		}

		
		
		
		
		/**
		 * Pretty-prints the document with the encoding named by file.encoding. It creates the
		 * folder first when it is absent.
		 */
		private void saveFile() throws IOException {
			OutputFormat format = OutputFormat.createPrettyPrint() ;
			format.setEncoding(System.getProperty("file.encoding")) ;
			
			if (!file_.getParentFile().exists()) {
				file_.getParentFile().mkdirs();
			}
			
			Writer out = new FileWriter(file_) ;
			try {
				XMLWriter writer = new XMLWriter( out, format ) ;
				writer.write( doc_ ) ;
				out.flush() ;
			} finally {
				// Closing in finally releases the file even when writing throws.
				out.close() ;
			}
		}
		
		
		/**
		 * The order of the instanceof checks decides which overload handles an object that matches
		 * several types.
		 */
		private Element findComponentElement(Object component, boolean create) {
			if (component instanceof ApplicationDomain) {
				return findComponentElement((ApplicationDomain)component, create);
			} else if (component instanceof BusinessProcess) {
				return findComponentElement((BusinessProcess)component, create);
			} else if (component instanceof EventProducer) {
				return findComponentElement((EventProducer)component, create);
			} else if (component instanceof Node) {
				return findComponentElement((Node)component, create);
			} else {
				throw new UnsupportedOperationException("Cannot store runtime parameters for object of class " + component.getClass());
			}
		}
		
		
		private Element findComponentElement(ApplicationDomain domain, boolean create) {
			Element element = findChildWithId(doc_.getRootElement(), "application-domain", domain.getId());
			if (element == null && create) {
				element = doc_.getRootElement().addElement("application-domain");
				element.addAttribute("id", domain.getId());
			}
			return element;
		}



		/**
		 * A process with a parent is nested inside its parent's business-process element,
		 * recursively. A top-level process sits directly under its domain element.
		 */
		private Element findComponentElement(BusinessProcess process, boolean create) {
			Element parentElement;
			if (process.getParentProcess() != null) {
				parentElement = findComponentElement(process.getParentProcess(), create);
			} else {
				parentElement = findComponentElement(process.getApplicationDomain(), create);
			}
			
			// parentElement is null only when create is false and some ancestor element is
			// missing.
			if (parentElement != null) {
				Element element = findChildWithId(parentElement, "business-process", process.getId());
				if (element == null && create) {
					element = parentElement.addElement("business-process");
					element.addAttribute("id", process.getId());
				}
				return element;
			} else {
				return null;
			}
		}


		/**
		 * Event producers sit directly under their domain element.
		 */
		private Element findComponentElement(EventProducer producer, boolean create) {
			Element parentElement = findComponentElement(producer.getApplicationDomain(), create);
			if (parentElement != null) {
				Element element = findChildWithId(parentElement, "event-producer", producer.getId());
				if (element == null && create) {
					element = parentElement.addElement("event-producer");
					element.addAttribute("id", producer.getId());
				}
				return element;
			} else {
				return null;
			}
		}


		/**
		 * Nodes sit inside the element of their business process.
		 */
		private Element findComponentElement(Node node, boolean create) {
			Element parentElement = findComponentElement(node.getBusinessProcess(), create);
			if (parentElement != null) {
				Element element = findChildWithId(parentElement, "node", node.getId());
				if (element == null && create) {
					element = parentElement.addElement("node");
					element.addAttribute("id", node.getId());
				}
				return element;
			} else {
				return null;
			}
		}


		/**
		 * Returns the first child named tagName whose id attribute equals id, so any later
		 * duplicates are ignored. The id passed in must be non-null, because equals is called on
		 * it. Children without an id attribute simply don't match.
		 */
		private Element findChildWithId(Element parentElement, String tagName, String id) {
			List<Element> elements = parentElement.elements(tagName);
			for (Element element : elements) {
				if (id.equals(element.attributeValue("id"))) {
					return element;
				}
			}
			return null;
		}
	}
}
