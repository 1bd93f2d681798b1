/*
 * Renders and sends one email per incoming message. An XML definition file, found on disk or else
 * on the classpath, holds FreeMarker template text for the From, To, Cc, Bcc and Reply-To
 * addresses, the subject, the body, extra headers, attachments and format. parseTemplate compiles
 * these templates and rereads the file whenever its modification time changes. init binds the mail
 * XPath prefix, parses the templates and builds one SMTP Session that is reused for every send.
 * process reloads the templates if needed, builds a context, renders a MimeMessage through
 * applyTemplate and sends it, routing any failure to the exception node.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.utils.ConfigParams;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Sends an email message. You can pass a single channel as input of this node.
 * The input channel must output message that can be used in the template.
 */
@NodeBeautifier(description="Send Mail", category="Mail", smallIcon="../icons/send_mail_16.gif", largeIcon="../icons/send_mail_32.gif")
@DefinitionFileParam("templatePath")
public class MailSenderNode extends OutputNodeSupport<Object> {
    /**
     * Chooses the MIME type of the body; the mail:format element must spell a constant name
     * exactly, so HTML gives text/html and PLAIN gives text/plain.
     */
    private enum Format {
    	PLAIN {
			@Override
			public String getMimeType() {
				return "text/plain";
			}
		},
    	HTML {
			@Override
			public String getMimeType() {
				return "text/html";
			}
		};

    	public abstract String getMimeType();
	}

	/**
	 * Path of the XML definition file, tried first as a file on disk and then as a classpath
	 * resource; it must be set before init.
	 */
	String templatePath_;
    private Configuration freemarkerConfiguration_;
    private Template fromTemplate_;
    private Template toTemplate_;
    private Template ccTemplate_;
    private Template bccTemplate_;
    private Template subjectTemplate_;
    private Template messageTemplate_;
    private Template replyToTemplate_;
	private Template attachmentTemplate_;
	private Template headersTemplate_;
	private Format format_;
	/**
	 * Modification time of the last file parsed; because it starts at 0, the first call parses,
	 * and later calls skip parsing until the file's timestamp changes.
	 */
	private long templateLastModifiedDate_;
	/**
	 * Built once in init and shared by all sends, so changing the host or port after init has no
	 * effect.
	 */
	private Session session_;
	private String smtpHost_;
	private int smtpPort_ = 25;
	private String username_;
	private String password_;

    @Override
    public void init() throws Exception {
        super.init();
        // The mail:from style lookups in parseTemplate need the mail prefix bound in the shared
        // DocumentFactory map, so this must run before parseTemplate; if there is no map yet, one
        // is created and installed first.
        Map<String, String> pathNamespaceURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
        if (pathNamespaceURIs == null) {
        	pathNamespaceURIs = new HashMap<String, String>();
        	DocumentFactory.getInstance().setXPathNamespaceURIs(pathNamespaceURIs);
        }
        pathNamespaceURIs.put("mail", "http://www.raltetix.com/fpm/config/mail");
        freemarkerConfiguration_ = new Configuration();
        parseTemplate();
        Properties properties = new Properties();
        // smtpHost_ must be set before init, because Properties rejects a null value.
        properties.put("mail.smtp.host", smtpHost_);
        properties.put("mail.smtp.port", String.valueOf(smtpPort_));
        // SMTP authentication is requested only when a username is configured; otherwise the
        // session connects without credentials.
        if (username_ != null) {
            properties.put("mail.smtp.user", username_);
            properties.put("mail.smtp.auth", "true");
        }
        // the password is handed to the server's authentication by the authenticator
        session_ = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username_, password_);
            }
        });
    }

    public void process(Object message) throws Exception {
        try {
        	// allows template to be reloaded while running
			parseTemplate();
        	
			// Templates can use three roots: process, message (the incoming object) and
			// initParams.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("process", getBusinessProcess());
			context.put("message", message);
			context.put("initParams", ConfigParams.getInstance().getProperties());
			MimeMessage mimeMessage = applyTemplate(session_, context);
	        Transport.send(mimeMessage);
        } catch (Exception exc) {
        	// Any failure, whether in reloading, rendering or sending, goes to the exception node
        	// together with the original message instead of propagating.
        	getNodeConnectedToException().processException(exc, message);
        }
    }

    private MimeMessage applyTemplate(Session session, Map<String, Object> context) throws AddressException, MessagingException, TemplateException, IOException {
        MimeMessage message = new MimeMessage(session);
        // FROM
        message.setFrom(new InternetAddress(applyTemplate(fromTemplate_, context)));
        // TO
        message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(
        		applyTemplate(toTemplate_, context).replace(';', ',')));
        // CC
        message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(
        		applyTemplate(ccTemplate_, context).replace(';', ',')));
        // BCC
        message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(
        		applyTemplate(bccTemplate_, context).replace(';', ',')));
        // Reply to
        String replyToString = applyTemplate(replyToTemplate_, context).replace(';', ',').trim();
		// A reply-to that is blank after trimming falls back to the From address.
		if (replyToString.length() == 0) {
			message.setReplyTo(message.getFrom());
        } else {
        	message.setReplyTo(InternetAddress.parse(replyToString));
        }
        // Subject
        message.setSubject(applyTemplate(subjectTemplate_, context));
        // headers
        String headers = applyTemplate(headersTemplate_, context);
        // The headers template yields one raw header per CRLF-separated line, and each is added as
        // written, for example X-Priority: 1.
        String []headerLines = headers.split("\\r\\n");
        for (String headerLine : headerLines) {
			message.addHeaderLine(headerLine);
		}
        // Message
        String bodyMessage = applyTemplate(messageTemplate_, context);
        // With an attachment template, the body becomes the first part of a multipart message;
        // without one, the body is the whole content of the message.
        if (attachmentTemplate_ != null) {
	     	// Add Message and Attachments
	    	Multipart multipart = new MimeMultipart();
	    	MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(bodyMessage, format_.getMimeType());
			multipart.addBodyPart(messageBodyPart);
	    	if (attachmentTemplate_ != null) {
	    		AttachmentsHelper helper =  new AttachmentsHelper(multipart);
	    		// The helper is placed in the context before the attachment template renders, so
	    		// the template can also attach files or streams itself by calling attachments.add.
	    		context.put("attachments", helper);
	    		String attachmentsString = applyTemplate(attachmentTemplate_, context);
	    		// The rendered text is split on commas and semicolons, and add trims each entry
	    		// and skips blank ones, so "a.pdf, ,b.txt" attaches two files.
	    		String attachments[] = attachmentsString.split("[,;]");
	    		for (String attachment : attachments) {
					helper.add(attachment);
				}
	    	}
			message.setContent(multipart);
        } else {
			message.setContent(bodyMessage, format_.getMimeType());
        }
		return message;
    }
    
    /**
     * This class is used as a wrapper of the Multipart so that additional methods can be added on.
     */
    public class AttachmentsHelper {
    	/**
    	 * The multipart being built in applyTemplate; each add appends one body part after the
    	 * message body.
    	 */
    	private Multipart multipart_;
    	public AttachmentsHelper(Multipart multipart) {
			multipart_ = multipart;
		}

    	/**
    	 * Adds a file to the list of attachments
    	 * @param filePath path of the file to add to the message
    	 * @throws MessagingException
    	 */
    	public void add(String filePath) throws MessagingException {
    		// Blank entries are ignored, which tolerates stray separators in the rendered
    		// attachment list.
    		filePath = filePath.trim();
    		if (filePath.trim().length() > 0) {
    			File file = new File(filePath);
    			add(file);
    		}
    	}

    	/**
    	 * Adds a file to the list of attachments
    	 * @param attachment file to add to the message
    	 * @throws MessagingException
    	 */
    	public void add(File attachment) throws MessagingException {
    		MimeBodyPart attachmentBodyPart = new MimeBodyPart();
        	DataSource source = new FileDataSource(attachment);
        	// The attachment is named after the file's last path component only, not its full
        	// path.
        	attachmentBodyPart.setDataHandler(new DataHandler(source));attachmentBodyPart.setFileName(attachment.getName());
        	multipart_.addBodyPart(attachmentBodyPart);
		}
		
    	/**
    	 * Adds the content of a stream to the list of attachments
    	 * @param in stream holding the attachment content
    	 * @param mimeType MIME type of the attachment
    	 * @param fileName file name shown for the attachment
    	 * @throws MessagingException
    	 * @throws IOException 
    	 */
    	public void add(InputStream in, String mimeType, String fileName) throws MessagingException, IOException {
    		MimeBodyPart attachmentBodyPart = new MimeBodyPart();
        	// ByteArrayDataSource reads the whole stream into memory at once.
        	DataSource source = new ByteArrayDataSource(in, mimeType);
        	attachmentBodyPart.setDataHandler(new DataHandler(source));
        	attachmentBodyPart.setFileName(fileName);
        	multipart_.addBodyPart(attachmentBodyPart);
		}
	}

	/**
	 * Used for every field. A template that refers to an undefined variable makes FreeMarker throw
	 * TemplateException, which reaches the exception node through process.
	 */
	private String applyTemplate(Template template, Map context) throws TemplateException, IOException {
        StringWriter out = new StringWriter();
        template.process(context, out);
        return out.toString();
    }

    /**
     * Parses the template if the file has changed.
     * @throws DocumentException
     * @throws IOException
     * @throws SAXException
     */
	private void parseTemplate() throws DocumentException, IOException, SAXException {
		// Parse Mail template
		InputStream in;
		// A file on disk takes precedence, and the path is looked up on the classpath only when no
		// such file exists; a classpath resource has no timestamp check, so it is parsed again on
		// every call.
		File templateFile = new File(templatePath_);
		if (templateFile.exists()) {
			if (templateLastModifiedDate_ == templateFile.lastModified()) {
				return;
			}
			templateLastModifiedDate_ = templateFile.lastModified();
			in = new FileInputStream(templatePath_);
		} else {
			in = MailSenderNode.class.getResourceAsStream(templatePath_);
			if (in == null) {
				throw new FileNotFoundException(templatePath_);
			}
		}
        Document doc;
        try {
            SAXReader reader = new SAXReader();
            // External general and parameter entities in the definition file are not resolved
            // while reading.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = reader.read(in);
        } finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
        Element rootElement = doc.getRootElement();
        // Each mail: element must be present, since selectSingleNode returns null for a missing
        // one. Template names are prefixed with the node id so that each node's templates have
        // distinct names.
        String templateString = rootElement.selectSingleNode("mail:from").getText();
		fromTemplate_ = new Template(getId()+"_fromTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:to").getText();
		toTemplate_ = new Template(getId()+"_toTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:cc").getText();
		ccTemplate_ = new Template(getId()+"_ccTemplate", new StringReader(templateString), freemarkerConfiguration_);
		templateString = rootElement.selectSingleNode("mail:bcc").getText();
		bccTemplate_ = new Template(getId()+"_bccTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:subject").getText();
		subjectTemplate_ = new Template(getId()+"_subjectTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:message").getText();
		messageTemplate_ = new Template(getId()+"_messageTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:replyTo").getText();
		replyToTemplate_ = new Template(getId()+"_replyToTemplate", new StringReader(templateString), freemarkerConfiguration_);
        templateString = rootElement.selectSingleNode("mail:attachment").getText();
        // Only a non-blank attachment element produces a template; null makes applyTemplate build
        // a single-part message.
        if (templateString != null && templateString.trim().length() > 0) {
        	attachmentTemplate_ = new Template(getId()+"_attachmentTemplate", new StringReader(templateString), freemarkerConfiguration_);
        } else {
        	attachmentTemplate_ = null;
        }
        templateString = rootElement.selectSingleNode("mail:xheaders").getText();
		headersTemplate_ = new Template(getId()+"_xheadersTemplate", new StringReader(templateString), freemarkerConfiguration_);
		// valueOf throws IllegalArgumentException for any text other than PLAIN or HTML, including
		// the same words with surrounding whitespace.
		format_ = Format.valueOf(rootElement.selectSingleNode("mail:format").getText());
	}


	@ConfigParam(description = "Template path", required = true)
	public String getTemplatePath() {
		return templatePath_;
	}

	public void setTemplatePath(String templatePath) {
		templatePath_ = templatePath;
	}

	@ConfigParam(description = "SMTP host", required = true)
	public String getSmtpHost() {
		return smtpHost_;
	}

	public void setSmtpHost(String smtpHost) {
		smtpHost_ = smtpHost;
	}

	/**
	 * The default of 25 matches the field's initial value, which applies when no port is
	 * configured.
	 */
	@ConfigParam(description = "SMTP port", required = false, defaultValue = "25")
	public int getSmtpPort() {
		return smtpPort_;
	}

	public void setSmtpPort(int smtpPort) {
		smtpPort_ = smtpPort;
	}

	/**
	 * The authenticator built in init reads username_ and password_ each time it is called, not
	 * when init runs.
	 */
	@ConfigParam
	public String getPassword() {
		return password_;
	}

	public void setPassword(String password) {
		password_ = password;
	}

	@ConfigParam
	public String getUsername() {
		return username_;
	}

	public void setUsername(String username) {
		username_ = username;
	}
}
