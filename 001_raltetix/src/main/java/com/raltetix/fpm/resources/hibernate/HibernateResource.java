/*
 * Wraps a Hibernate SessionFactory built from a configuration XML file. setConfigFilePath and
 * setUseAnnotation must be called before init. init parses the file and builds the factory.
 * getNewInstance then opens sessions that already have a transaction open. The commit and rollback
 * hooks end that transaction and open a new one, so a session always has one until closeInstance.
 * terminate closes the factory, so it needs a successful init first.
 */
package com.raltetix.fpm.resources.hibernate;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.resources.support.TransactionalResourceSupport;
import com.raltetix.utils.xml.ClasspathResourceEntityResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * an Hibernate Resource shall provide access each time to a new instance of the session.
 * This means just wrap a SessionFactory without the need to handle a current session.
 * 
 */
@DefinitionFileParam("configFilePath")
public class HibernateResource extends TransactionalResourceSupport<Session> {

	private static final Logger logger_ = Logger.getLogger(HibernateResource.class);
	
	private String configFilePath_;
	
	public HibernateResource(String id) {
		super(id);
	}

	@Override
	protected void commitInstance(Session instance) {
		Transaction transaction = instance.getTransaction();
		// The call is skipped when the transaction is inactive or has already been committed or
		// rolled back, so ending it twice does not throw.
		if(!transaction.wasCommitted() && !transaction.wasRolledBack() && 
				transaction.isActive()) transaction.commit();
		// A new transaction is begun right away, so the session can take the next unit of work
		// without the caller reopening one.
		instance.beginTransaction();
	}

	@Override
	protected void rollbackInstance(Session instance) {
		Transaction transaction = instance.getTransaction();
		if(!transaction.wasCommitted() && !transaction.wasRolledBack() && 
				transaction.isActive()) transaction.rollback();
		// As after a commit, a new transaction is begun here.
		instance.beginTransaction();
	}

	@Override
	protected void closeInstance(Session instance) {
		instance.close();
	}

	private boolean useAnnotation_ = false;
	
	private SessionFactory sessionFactory_;

	public Session getNewInstance() {
		// Each session gets its own interceptor. The interceptor needs the session it belongs to,
		// but the session can only be opened with the interceptor, so the link is set just after
		// openSession.
		GeneralInterceptor generalInterceptor = new GeneralInterceptor();
		Session session = sessionFactory_.openSession(generalInterceptor);
		generalInterceptor.setSession(session);
		session.beginTransaction();
		return session;
	}

	public void init() throws ParserConfigurationException, ConfigurationException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// The same resolver is also set on the Configuration, so entity references resolve the
		// same way in both parses.
		documentBuilder.setEntityResolver(ClasspathResourceEntityResolver.getInstance());
		InputStream configFileStream = getConfigFileStream();
		Document doc;
		try {
			doc = documentBuilder.parse(configFileStream);
		} finally {
			// The stream is closed even when parsing throws.
			configFileStream.close();
		}
		Configuration configuration = null;
		if(useAnnotation_) {
			configuration = new AnnotationConfiguration();
		} else {
			configuration = new Configuration();			
		}
		configuration.setEntityResolver(ClasspathResourceEntityResolver.getInstance());
		// Configuring from the parsed DOM lets a filesystem file and a classpath resource go
		// through the same path.
		configuration.configure(doc);
		
		sessionFactory_ = configuration.buildSessionFactory();

	}

	private InputStream getConfigFileStream() throws ConfigurationException {
		InputStream result;
		File configFile = new File(configFilePath_);
		// The filesystem is tried first and the classpath is the fallback. For example,
		// "hibernate.cfg.xml" with no such file is looked up as "/hibernate.cfg.xml".
		if(configFile.exists() && configFile.isFile()) {
			try {
				result = new FileInputStream(configFile);
			} catch (FileNotFoundException e) {
				throw new ConfigurationException(e);
			}
			logger_.info("using configuration file "+configFile.getAbsolutePath());
		} else {
			// The leading slash makes getResourceAsStream search from the classpath root instead
			// of this class's package.
			result = HibernateResource.class.getResourceAsStream(configFilePath_.charAt(0) == '/' ? 
					configFilePath_ : "/"+configFilePath_);
			// getResourceAsStream returns null for a missing resource, so this is turned into a
			// ConfigurationException.
			if(result == null) {
				throw new ConfigurationException("Configuration file "+configFilePath_+
						" not found");
			}
			logger_.info("using configuration resource "+configFilePath_+" loaded from the classpath");
		}
		return result;
	}

	public void terminate() {
		sessionFactory_.close();
	}

	@ConfigParam(description="path to the configuration file (*.cfg.xml)", required=true)
	public String getConfigFilePath() {
		return configFilePath_;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath_ = configFilePath;
	}

	public void test() throws Exception {
		// This resource has no connectivity test, so every call throws.
		throw new UnsupportedOperationException();
	}

	@ConfigParam(description="Use Hibernate annotation", required=false, defaultValue="false")
	public boolean isUseAnnotation() {
		return useAnnotation_;
	}

	public void setUseAnnotation(boolean useAnnotation) {
		this.useAnnotation_ = useAnnotation;
	}
}
