/*
 * Sends one filled mail template through an in-process GreenMail SMTP server and checks what
 * arrives. ReportNode builds the message map from the event and writes two small attachment files,
 * MailSenderNode fills TEMPLATE from that map and sends it, and a recorder collects the exceptions
 * of both nodes. The test first fires with a wrong password to see authentication fail and nothing
 * delivered, then sets the right password on the same live node and fires again.
 */
package com.raltetix.fpm.nodes.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class MailSenderNodeTest
{
	/**
	 * Placeholders read the message map. The to element lists two addresses in one
	 * semicolon-separated value, and the attachment element combines a plain path with
	 * attachments.add calls for a File and for a stream given an explicit content type and name.
	 */
	static final String TEMPLATE = "<mail:template xmlns:mail='http://www.raltetix.com/fpm/config/mail'>"
			+ "<mail:from>fpm@example.org</mail:from>"
			+ "<mail:to>${message.to}</mail:to><mail:cc></mail:cc><mail:bcc>audit@example.org</mail:bcc>"
			+ "<mail:subject>Report for ${message.name}</mail:subject>"
			+ "<mail:message>Dear ${message.name}, the total is ${message.total}.</mail:message>"
			+ "<mail:replyTo></mail:replyTo>"
			+ "<mail:attachment>${message.path};${attachments.add(message.file)!}"
			+ "${attachments.add(message.stream, 'text/csv', 'data.csv')!}</mail:attachment>"
			+ "<mail:xheaders>X-FPM: report</mail:xheaders>"
			+ "<mail:format>PLAIN</mail:format></mail:template>";

	/** Makes the message the template is filled from. */
	public static class ReportNode extends SingleExitInternalNodeSupport<JMXEvent, Map<String, Object>>
	{
		@Override
		protected Map<String, Object> perform(JMXEvent event) throws Exception
		{
			Map<String, Object> message = new HashMap<String, Object>();
			// Two recipients in one string; the assertions expect them as two separate TO
			// addresses.
			message.put("to", "ann@example.org; bob@example.org");
			message.put("name", event.getUserId());
			message.put("total", "12");
			// path is handed on as a String and file as a File, so the template covers both kinds
			// of attachment; write puts both files under the mail folder.
			message.put("path", write("notes.txt", "notes"));
			message.put("file", new File(write("page.html", "<p>page</p>")));
			// A stream has no file name of its own, so the template supplies data.csv and text/csv
			// for it.
			message.put("stream", new ByteArrayInputStream("a,b".getBytes("UTF-8")));
			return message;
		}

		private static String write(String name, String content) throws Exception
		{
			File file = new File("mail", name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes("UTF-8"));
			return file.getPath();
		}
	}

	@Test
	void sendsTheFilledTemplateWithItsAttachmentsToTheRecipients() throws Exception
	{
		// Port 0 with dynamicPort lets GreenMail choose a free port, which the sender later reads
		// back through getSmtp().getPort().
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		// The account the sender must log in with; the wrong password set below does not match it.
		smtp.setUser("fpm@example.org", "fpm", "secret");
		smtp.start();
		File template = new File("mail/report.xml");
		template.getParentFile().mkdirs();
		Files.write(template.toPath(), TEMPLATE.getBytes("UTF-8"));
		RecorderNode[] errors = new RecorderNode[1];
		// Kept in an array so the test can change the password on the live node between the two
		// fires.
		MailSenderNode[] senders = new MailSenderNode[1];
		TriggeredDomain domain = TestRuntime.startTriggered("mail", (process, input) -> {
			ReportNode report = TestRuntime.node(process, ReportNode.class, "report");
			MailSenderNode sender = com.raltetix.fpm.instrumentation.interceptors.Interceptors.createNode(MailSenderNode.class);
			sender.setId("sender");
			sender.setTemplatePath(template.getPath());
			sender.setSmtpHost("127.0.0.1");
			sender.setSmtpPort(smtp.getSmtp().getPort());
			sender.setUsername("fpm");
			sender.setPassword("wrong");
			senders[0] = sender;
			process.addNode(sender);
			sender.init();
			errors[0] = TestRuntime.node(process, RecorderNode.class, "errors");
			input.connectNodeToOut(report);
			report.connectNodeToOut(sender);
			report.connectNodeToException(errors[0]);
			sender.connectNodeToException(errors[0]);
		});
		MimeMessage[] received;
		try
		{
			// the server authenticates the sender: it refuses a wrong password
			domain.fire("Dino");
			assertInstanceOf(AuthenticationFailedException.class, errors[0].exceptions_.poll());
			errors[0].next();
			assertEquals(0, smtp.getReceivedMessages().length);
			senders[0].setPassword("secret");
			domain.fire("Carla");
			received = smtp.getReceivedMessages();
			assertNull(errors[0].exceptions_.poll());
		}
		finally
		{
			domain.shutdown();
			smtp.stop();
		}

		// GreenMail keeps one copy per recipient: two TO addresses and one BCC, while the empty cc
		// adds none.
		assertEquals(3, received.length);
		MimeMessage mail = received[0];
		assertEquals("Report for Carla", mail.getSubject());
		// The semicolon-separated list from the message arrives as two addresses, in the same
		// order.
		assertArrayEquals(InternetAddress.parse("ann@example.org, bob@example.org"), mail.getRecipients(Message.RecipientType.TO));
		assertEquals("report", mail.getHeader("X-FPM")[0]);
		Multipart parts = (Multipart) mail.getContent();
		// One body part plus three attachments.
		assertEquals(4, parts.getCount());
		// the parts the template adds come before the paths it lists
		String[][] expected = { { "text/plain", null, "Dear Carla, the total is 12." }, { "text/html", "page.html", "<p>page</p>" },
				{ "text/csv", "data.csv", "a,b" }, { "text/plain", "notes.txt", "notes" } };
		// Each row holds a content type prefix, a file name (null for the body) and the text;
		// startsWith leaves room for parameters such as a charset after the type.
		for (int i = 0; i < expected.length; i++)
		{
			BodyPart part = parts.getBodyPart(i);
			assertTrue(part.getContentType().startsWith(expected[i][0]), part.getContentType());
			assertEquals(expected[i][1], part.getFileName());
			assertEquals(expected[i][2], IOUtils.toString(part.getInputStream(), "UTF-8"));
		}
	}
}
