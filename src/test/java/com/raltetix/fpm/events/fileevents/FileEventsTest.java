/*
 * Runs one domain with three scheduled polling file producers, each watching its own subfolder of
 * a scratch folder. Created events feed a process that reads each file through a
 * SingleFileEventReaderNode and records its content. Modified and deleted events feed a second
 * process that records the events themselves. The folders and starting files are written before
 * the domain starts, so they are already present when each producer takes its snapshot in
 * beforeStart. The pause and stop test carries the highest order, so it runs after the unordered
 * tests, which need the created producer running.
 */
package com.raltetix.fpm.events.fileevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.ContentReaderNode;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.file.SingleFileEventReaderNode;
import com.raltetix.fpm.nodes.input.FileReaderNodeSupport.Action;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileEventsTest
{
	static final File ROOT = new File("file-events");
	static final File CREATED = new File(ROOT, "created");
	static final File MODIFIED = new File(ROOT, "modified");
	static final File DELETED = new File(ROOT, "deleted");

	/** Reads each created file; records the modified and deleted events. */
	public static class FilesDomain extends ApplicationDomain
	{
		FileCreatedEventProducer created_;
		FileModifiedEventProducer modified_;
		CountedDeletedProducer deleted_;
		RecorderNode contents_;
		RecorderNode events_;

		public FilesDomain(String id)
		{
			super(id);
		}

		@Override
		protected void setInitParams()
		{
		}

		/**
		 * Each producer's id is its class's simple name, which becomes the ScheduledEventProducer
		 * key of the MBean object names used later.
		 */
		private <E extends FileEvent, P extends FileEventProducerSupport<E>> P producer(Class<P> type, File folder, boolean subfolders, long interval) throws Exception
		{
			P producer = Interceptors.createEventProducer(type, type.getSimpleName());
			producer.setInputDirectory(folder);
			producer.setPattern("*.txt");
			producer.setIncludeSubdirectories(subfolders);
			producer.setPollInterval(interval);
			addEventProducer(producer);
			producer.init();
			return producer;
		}

		@Override
		protected void init() throws Exception
		{
			// Only the created producer includes subfolders, so sub/b.txt is read while deletions
			// in the deleted folder's sub are not reported.
			created_ = producer(FileCreatedEventProducer.class, CREATED, true, 200);
			modified_ = producer(FileModifiedEventProducer.class, MODIFIED, false, 200);
			// An hourly interval means that, after the first scheduled poll at start, only
			// forcePoll makes this producer poll during the test.
			deleted_ = producer(CountedDeletedProducer.class, DELETED, false, 3600000);

			FilesProcess read = Interceptors.createBusinessProcess(FilesProcess.class, "read");
			addBusinessProcess(read);
			read.initialize();
			SingleFileEventReaderNode reader = TestRuntime.node(read, SingleFileEventReaderNode.class, "reader");
			reader.setTemporaryFileSuffix("tmp");
			// After commit the file is renamed with this suffix; the first test checks for the
			// ".done" files.
			reader.setCommittedFileSuffix("done");
			reader.setTimeoutOnFileLock(1000);
			ContentReaderNode content = TestRuntime.node(read, ContentReaderNode.class, "content");
			contents_ = TestRuntime.node(read, RecorderNode.class, "contents");
			read.input_.connectNodeToOut(reader);
			reader.connectNodeToOut(content);
			// Read and content errors go to the default stopper.
			reader.connectNodeToException(read.getDefaultStopperNode());
			content.connectNodeToOut(contents_);
			content.connectNodeToException(read.getDefaultStopperNode());
			BusinessProcess.connect(created_, read.input_);

			FilesProcess record = Interceptors.createBusinessProcess(FilesProcess.class, "record");
			addBusinessProcess(record);
			record.initialize();
			events_ = TestRuntime.node(record, RecorderNode.class, "events");
			record.input_.connectNodeToOut(events_);
			BusinessProcess.connect(modified_, record.input_);
			// Both producers feed the same input, so events_ receives modified and deleted events
			// alike.
			BusinessProcess.connect(deleted_, record.input_);
		}
	}

	/** Counts its polls. */
	public static class CountedDeletedProducer extends FileDeletedEventProducer
	{
		/**
		 * Volatile because polls are counted on the scheduler or JMX thread and read on the test
		 * thread.
		 */
		volatile int polls_;

		public CountedDeletedProducer(String id)
		{
			super(id);
		}

		@Override
		protected void poll(String userId)
		{
			super.poll(userId);
			// Counted after super.poll, so a count above zero means the first poll has finished.
			polls_++;
		}
	}

	public static class FilesProcess extends BusinessProcess
	{
		BusinessProcessInput<FileEvent> input_;

		public FilesProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init()
		{
			input_ = addInput("in", FileEvent.class);
		}
	}

	private static FilesDomain domain_;

	@BeforeAll
	static void start() throws Exception
	{
		// Clears leftovers from earlier runs, which would otherwise show up as events or in the
		// snapshots.
		FileUtils.deleteDirectory(ROOT);
		new File(CREATED, "sub").mkdirs();
		new File(DELETED, "sub").mkdirs();
		MODIFIED.mkdirs();
		// These files exist before start, so they are in the snapshots; kept.txt is modified later
		// and the gone.txt files are deleted later.
		write(new File(MODIFIED, "kept.txt"), "old");
		write(new File(DELETED, "gone.txt"), "x");
		write(new File(DELETED, "sub/gone.txt"), "x");
		domain_ = (FilesDomain) TestRuntime.start(FilesDomain.class, "files").getApplicationDomain();
	}

	@AfterAll
	static void stop()
	{
		domain_.getExecutionContext().shutdown();
	}

	private static void write(File file, String content) throws Exception
	{
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	@Test
	void createdFilesMatchingThePatternAreReadOnceAndRenamedAfterCommit() throws Exception
	{
		write(new File(CREATED, "a.txt"), "first");
		// Does not match "*.txt", so it is neither read nor renamed, as the last assertion checks.
		write(new File(CREATED, "a.dat"), "ignored");
		write(new File(CREATED, "sub/b.txt"), "second");

		Object one = domain_.contents_.next();
		Object two = domain_.contents_.next();
		// The two files can arrive in either order, so their contents are joined in a fixed order
		// before the comparison.
		assertEquals("firstsecond", "" + (one.equals("first") ? one + "" + two : two + "" + one));
		// No third message arrives within a second, so each file was read only once.
		assertNull(domain_.contents_.messages_.poll(1, TimeUnit.SECONDS));
		assertTrue(new File(CREATED, "a.txt.done").exists());
		assertTrue(new File(CREATED, "sub/b.txt.done").exists());
		assertTrue(new File(CREATED, "a.dat").exists());
	}

	@Test
	void changedFileFiresOneModifiedEvent() throws Exception
	{
		File kept = new File(MODIFIED, "kept.txt");
		write(kept, "new");
		// Moves the modification time forward so it surely differs from the time taken at start,
		// even when the write falls within the same timestamp tick.
		kept.setLastModified(kept.lastModified() + 5000);

		FileEvent event = (FileEvent) domain_.events_.next();
		assertInstanceOf(FileModifiedEvent.class, event);
		assertEquals(kept, event.getFile());
		assertNull(domain_.events_.messages_.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void forcePollOverJmxFiresTheDeletedEventOfTheWatchedFolderOnly() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// the first scheduled poll comes at start: the files are deleted once it is over
		assertTrue(TestRuntime.eventually(() -> domain_.deleted_.polls_ > 0));
		// The name is built from the domain id, the category display name and the producer id.
		ObjectName producer = new ObjectName("com.raltetix.fpm.FPM:FPM=files,Scheduled=Scheduled,ScheduledEventProducer=CountedDeletedProducer");
		new File(DELETED, "gone.txt").delete();
		new File(DELETED, "sub/gone.txt").delete();

		// forcePoll compares its argument with the simple name of the producer's event type, so a
		// different name does nothing, as the empty poll confirms.
		server.invoke(producer, "forcePoll", new Object[] { "FileCreatedEvent" }, new String[] { String.class.getName() });
		assertNull(domain_.events_.messages_.poll(1, TimeUnit.SECONDS));
		// A matching type name makes the producer poll at once instead of waiting an hour.
		server.invoke(producer, "forcePoll", new Object[] { "FileDeletedEvent" }, new String[] { String.class.getName() });

		FileEvent event = (FileEvent) domain_.events_.next();
		assertInstanceOf(FileDeletedEvent.class, event);
		// Only the top-level file is reported, because this producer does not include subfolders.
		assertEquals(new File(DELETED, "gone.txt"), event.getFile());
		assertNull(domain_.events_.messages_.poll(1, TimeUnit.SECONDS));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void pauseHoldsTheProducerUntilStartAndStopEndsIt() throws Exception
	{
		// Pausing pauses the Quartz job, so the file written next is not read.
		domain_.created_.pause();
		write(new File(CREATED, "paused.txt"), "paused");
		assertNull(domain_.contents_.messages_.poll(1, TimeUnit.SECONDS));
		// Start from paused resumes the job, and the next poll reads the file written during the
		// pause.
		domain_.created_.start();
		assertEquals("paused", domain_.contents_.next());

		// Stop deletes the job and unregisters the MBean.
		domain_.created_.stop();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName created = new ObjectName("com.raltetix.fpm.FPM:FPM=files,Scheduled=Scheduled,ScheduledEventProducer=FileCreatedEventProducer");
		assertFalse(server.isRegistered(created));
		write(new File(CREATED, "stopped.txt"), "stopped");
		// An empty type matches any event type, but forcePoll polls only while running, so the
		// stopped producer leaves the file alone.
		domain_.created_.forcePoll("");
		assertNull(domain_.contents_.messages_.poll(1, TimeUnit.SECONDS));
		assertTrue(new File(CREATED, "stopped.txt").exists());

		// paused from stopped, it is set up as a start would, and polls once started
		domain_.created_.pause();
		domain_.created_.start();
		assertTrue(server.isRegistered(created));
		write(new File(CREATED, "restarted.txt"), "restarted");
		// beforeStart ran again during the pause from stopped, so stopped.txt was already in the
		// new snapshot and restarted.txt is the one read.
		assertEquals("restarted", domain_.contents_.next());
	}
}
