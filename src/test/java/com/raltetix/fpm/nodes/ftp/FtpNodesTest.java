/*
 * Starts an in-process FTP server on a free local port, with a home folder of test files, and
 * drives the FTP input and output nodes of a triggered domain against it. The generic and the
 * AS400 input nodes both feed a content reader, and the results, after-process messages and
 * failures land in shared recorders. Fired text goes through StreamNode into the output node,
 * which writes under out. Tests change the output node's settings between runs and consume
 * everything they produce from the shared recorders, since later tests poll them for leftovers.
 * Server and domain are built once in start and stopped in stop, domain first.
 */
package com.raltetix.fpm.nodes.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.ContentReaderNode;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.events.jmx.JMXEventProducer;
import com.raltetix.fpm.nodes.input.FtpAS400InputNode;
import com.raltetix.fpm.nodes.input.FtpInputNode;
import com.raltetix.fpm.nodes.output.FtpOutputNode;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.ResourcesManager;
import com.raltetix.fpm.resources.ftp.FtpResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FtpNodesTest
{
	/** Makes a stream of each part of the user id of the event, the parts split at '|'. */
	public static class StreamNode extends SingleExitInternalNodeSupport<JMXEvent, InputStream>
	{
		@Override
		protected InputStream perform(JMXEvent event) throws Exception
		{
			// The bar is escaped because split takes a regex; "one|two" gives two parts, an id
			// without a bar gives one, and split drops trailing empty parts.
			String[] parts = event.getUserId().split("\\|");
			for (int i = 0; i < parts.length - 1; i++)
				getNodeConnectedToOut().process(new ByteArrayInputStream(parts[i].getBytes("UTF-8")));
			// The last part is returned as this node's result; for "one|two" that is "two".
			return new ByteArrayInputStream(parts[parts.length - 1].getBytes("UTF-8"));
		}
	}

	/** Larger than what the sockets hold, so that it is only sent while it is read. */
	static final String BIG = StringUtils.repeat("0123456789abcdef", 1 << 20);

	/**
	 * Absolute, so that the server's home directory and the checks that read files point at the
	 * same folder.
	 */
	static final File HOME = new File("ftp-home").getAbsoluteFile();
	private static FtpServer server_;
	private static TriggeredDomain domain_;
	private static JMXEventProducer fetch_;
	private static JMXEventProducer fetchAS400_;
	private static FtpAS400InputNode fetchAS400Node_;
	private static FtpOutputNode output_;
	private static RecorderNode contents_;
	private static RecorderNode afterProcess_;
	private static RecorderNode errors_;

	private static void write(String path, String content) throws IOException
	{
		// Parent folders are created first so that nested paths such as in/sub/c.csv can be
		// written.
		File file = new File(HOME, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	@BeforeAll
	static void start() throws Exception
	{
		// Starts from an empty home so that files sent by earlier runs do not change appends or
		// counts.
		FileUtils.deleteDirectory(HOME);
		// Of these four files, the pattern \.csv$ with subfolders on matches a.csv, sub/c.csv and
		// sub/a.csv but not b.txt, which the AS400 node fetches by name.
		write("in/a.csv", "A");
		write("in/b.txt", BIG);
		write("in/sub/c.csv", "C");
		write("in/sub/a.csv", BIG);
		// The folder the output node writes into must exist; the last test relies on a missing one
		// failing.
		new File(HOME, "out").mkdirs();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back once the server has
		// started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("fpm");
		user.setPassword("secret");
		user.setHomeDirectory(HOME.getPath());
		// Write permission is needed for the output node's uploads.
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server_ = factory.createServer();
		server_.start();
		int port = ((DefaultFtpServer) server_).getListener("default").getPort();

		domain_ = TestRuntime.startTriggered("ftp", (process, input) -> {
			TriggeredDomain domain = (TriggeredDomain) process.getApplicationDomain();
			FtpResource ftp = new FtpResource("ftp");
			ftp.setServerName("127.0.0.1");
			ftp.setPort(port);
			ftp.setUserId("fpm");
			ftp.setPassword("secret");
			ResourcesManager.getInstance().addResource(ftp);
			ContentReaderNode content = TestRuntime.node(process, ContentReaderNode.class, "content");
			contents_ = TestRuntime.node(process, RecorderNode.class, "contents");
			afterProcess_ = TestRuntime.node(process, RecorderNode.class, "afterProcess");
			errors_ = TestRuntime.node(process, RecorderNode.class, "errors");
			content.connectNodeToOut(contents_);
			content.connectNodeToException(errors_);

			FtpInputNode fetch = TestRuntime.node(process, FtpInputNode.class, "fetch");
			fetch.setDataSource(ftp);
			fetch.setDirectory("in");
			// A regular expression anchored at the end of the name.
			fetch.setFileName("\\.csv$");
			fetch.setIncludeSubdirectory(true);
			fetch.setConcatFullName(true);
			fetch.setCompletePending(true);
			fetch.setBinary(true);
			fetch.connectNodeToOut(content);
			fetch.connectNodeToAfterProcess(afterProcess_);
			fetch.connectNodeToException(errors_);
			// Firing this command sends a JMX event to the fetch node, and that event's user id
			// comes back on the after-process exit.
			fetch_ = domain.command("fetch");
			fetch_.addListener(fetch);

			FtpAS400InputNode fetchAS400 = TestRuntime.node(process, FtpAS400InputNode.class, "fetchAS400");
			fetchAS400.setServerName("127.0.0.1");
			fetchAS400.setPort(port);
			fetchAS400.setUserId("fpm");
			fetchAS400.setPassword("secret");
			fetchAS400.setPassiveMode(true);
			fetchAS400.setDirectory("/in");
			fetchAS400.setFileName("b.txt");
			fetchAS400.connectNodeToOut(content);
			fetchAS400.connectNodeToAfterProcess(afterProcess_);
			fetchAS400.connectNodeToException(errors_);
			fetchAS400Node_ = fetchAS400;
			fetchAS400_ = domain.command("fetchAS400");
			fetchAS400_.addListener(fetchAS400);

			StreamNode stream = TestRuntime.node(process, StreamNode.class, "stream");
			output_ = TestRuntime.node(process, FtpOutputNode.class, "send");
			output_.setDataSource(ftp);
			output_.setDirectory("out");
			stream.connectNodeToOut(output_);
			stream.connectNodeToException(errors_);
			output_.connectNodeToException(errors_);
			// Text fired at the domain enters here, so domain_.fire reaches StreamNode and then
			// the output node.
			input.connectNodeToOut(stream);
		});
	}

	@AfterAll
	static void stop()
	{
		domain_.shutdown();
		server_.stop();
	}

	/** The content, or its length where it is too long to be shown. */
	private static Object shown(Object content)
	{
		// Strings of over 10 characters become their length, so BIG becomes 16777216 while "A"
		// stays "A"; sets then compare small values and failures print no huge text.
		return content instanceof String && ((String) content).length() > 10 ? ((String) content).length() : content;
	}

	@Test
	void inputNodeFetchesTheMatchingFilesOfTheFolderAndItsSubfoldersThenRunsItsAfterProcessConnection() throws Exception
	{
		// Runs the fetch on another thread and fails it after 60 seconds, so a transfer that
		// stalls on the large file ends the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> fetch_.fireEvent("fetcher"));

		// The three files may arrive in any order, hence the comparison of sets.
		assertEquals(new HashSet<Object>(Arrays.asList("A", "C", BIG.length())),
				new HashSet<Object>(Arrays.asList(shown(contents_.next()), shown(contents_.next()), shown(contents_.next()))));
		assertEquals("fetcher", ((JMXEvent) afterProcess_.next()).getUserId());
		// No fourth content, b.txt in particular, and no failure were recorded.
		assertNull(contents_.messages_.poll());
		assertNull(errors_.messages_.poll());
	}

	@Test
	void sendAfterAFetchStartsFromAFreshConnectionAndNoneIsLeftOpen() throws Exception
	{
		File sent = new File(HOME, "out/after-fetch.txt");
		output_.setFileName("after-fetch.txt");
		output_.setBinary(true);
		output_.setOverwrite(false);
		// The three contents and the after-process message are consumed so that they do not leak
		// into later tests' polls.
		fetch_.fireEvent("fetcher");
		contents_.next();
		contents_.next();
		contents_.next();
		afterProcess_.next();
		domain_.fire("one\n");
		domain_.fire("two\n");

		// Overwrite is off, so the second message is appended to the first.
		assertEquals("one\ntwo\n", FileUtils.readFileToString(sent, "UTF-8"));
		FtpStatistics statistics = ((DefaultFtpServer) server_).getServerContext().getFtpStatistics();
		// Waits for the server to report no open connections, which means both the fetch and the
		// sends closed theirs.
		assertTrue(TestRuntime.eventually(() -> statistics.getCurrentConnectionNumber() == 0));
		assertNull(errors_.messages_.poll());
	}

	@Test
	void as400InputNodeFetchesItsFile() throws Exception
	{
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> fetchAS400_.fireEvent("as400"));

		// Using assertTrue keeps a failure message from printing the 16 MiB string.
		assertTrue(BIG.equals(contents_.next()));
		assertEquals("as400", ((JMXEvent) afterProcess_.next()).getUserId());
		assertNull(errors_.messages_.poll());

		// A wrong password makes the login fail; it is restored in finally so that later tests log
		// in again even if this step fails.
		fetchAS400Node_.setPassword("wrong");
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> fetchAS400_.fireEvent("refused"));
		}
		finally
		{
			fetchAS400Node_.setPassword("secret");
		}
		// The refusal arrives as an IOException together with the triggering event, the
		// after-process exit still runs, and no content comes out.
		assertInstanceOf(IOException.class, errors_.exceptions_.poll());
		assertEquals("refused", ((JMXEvent) errors_.next()).getUserId());
		assertEquals("refused", ((JMXEvent) afterProcess_.next()).getUserId());
		assertNull(contents_.messages_.poll());
	}

	@Test
	void outputNodeAppendsOrOverwritesInAsciiOrBinaryAndRefusesAMissingDirectory() throws Exception
	{
		File sent = new File(HOME, "out/sent.txt");
		output_.setFileName("sent.txt");
		output_.setBinary(true);
		output_.setOverwrite(true);
		// Binary mode with overwrite stores the bytes as sent, CR LF included.
		domain_.fire("one\r\n");
		assertEquals("one\r\n", FileUtils.readFileToString(sent, "UTF-8"));
		output_.setOverwrite(false);
		domain_.fire("two\r\n");
		assertEquals("one\r\ntwo\r\n", FileUtils.readFileToString(sent, "UTF-8"));
		output_.setBinary(false);
		output_.setOverwrite(true);
		domain_.fire("three\r\n");
		// In ASCII mode the test expects the line ending to be stored as the local one.
		assertEquals("three" + System.lineSeparator(), FileUtils.readFileToString(sent, "UTF-8"));
		assertNull(errors_.messages_.poll());
		// two messages of one run go through the same connection into the same directory
		output_.setBinary(true);
		output_.setOverwrite(false);
		output_.setFileName("twice.txt");
		// StreamNode turns this into two streams in one run; with append they make "onetwo".
		domain_.fire("one|two");
		assertEquals("onetwo", FileUtils.readFileToString(new File(HOME, "out/twice.txt"), "UTF-8"));
		assertNull(errors_.messages_.poll());

		output_.setDirectory("missing");
		try
		{
			// The directory is reset in finally so that later tests send to out again.
			domain_.fire("lost");
		}
		finally
		{
			output_.setDirectory("out");
		}
		// Sending into a directory that does not exist is reported as an IOException, together
		// with the message that caused it.
		assertInstanceOf(IOException.class, errors_.exceptions_.poll());
		assertInstanceOf(JMXEvent.class, errors_.next());
	}
}
