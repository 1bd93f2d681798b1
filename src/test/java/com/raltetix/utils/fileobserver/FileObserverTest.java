/*
 * Checks that FileObserver polls a folder and reports created, modified and deleted files, both to
 * a registered listener and through main, which prints them. folder resets a folder to hold only
 * old.txt. changeFiles then makes the three changes with pauses longer than the poll interval, so
 * that each change falls into its own poll.
 */
package com.raltetix.utils.fileobserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FileObserverTest
{
	private static File folder(String name) throws Exception
	{
		File folder = new File(name);
		// Deleting the folder first clears files left by an earlier run, so old.txt is the only
		// file when observing starts.
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		new File(folder, "old.txt").createNewFile();
		return folder;
	}

	/** Creates new.txt, changes old.txt, deletes new.txt, a poll interval apart. */
	private static void changeFiles(File folder, long interval) throws Exception
	{
		Thread.sleep(interval);
		new File(folder, "new.txt").createNewFile();
		Thread.sleep(interval);
		File old = new File(folder, "old.txt");
		// Moving the modification time five seconds forward counts as a change without writing any
		// content.
		old.setLastModified(old.lastModified() + 5000);
		Thread.sleep(interval);
		new File(folder, "new.txt").delete();
		Thread.sleep(interval);
	}

	@Test
	void observerReportsCreatedChangedAndDeletedFilesOfAFolder() throws Exception
	{
		File folder = folder("observed");
		// Events are collected in a blocking queue and taken with a five-second limit each, so the
		// test waits for the polls instead of sleeping a fixed time.
		BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		// A 100 ms poll interval is well under the 300 ms pauses passed to changeFiles.
		FileObserver observer = new FileObserver(folder, 100);
		observer.addListener(new FileChangesListener()
		{
			public void fileCreated(FileChangedEvent event)
			{
				reports.add("created " + event.getFile().getName());
			}

			public void fileChanged(FileChangedEvent event)
			{
				reports.add("changed " + event.getFile().getName());
			}

			public void fileDeleted(FileChangedEvent event)
			{
				reports.add("deleted " + event.getFile().getName());
			}
		});
		observer.start();
		try
		{
			changeFiles(folder, 300);
			assertEquals("created new.txt", reports.poll(5, TimeUnit.SECONDS));
			assertEquals("changed old.txt", reports.poll(5, TimeUnit.SECONDS));
			assertEquals("deleted new.txt", reports.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			// Terminating in finally stops the observer even when an assertion fails.
			observer.terminate();
		}
	}

	@Test
	void mainPrintsTheChangesOfTheFolderItIsGiven() throws Exception
	{
		File folder = folder("observed-by-main");
		// printedBy captures what main prints. main gets only the folder path, so it uses its own
		// poll interval, and the changes are spaced 1500 ms apart.
		String text = TestRuntime.printedBy(() -> {
			FileObserver.main(new String[] { folder.getPath() });
			changeFiles(folder, 1500);
		});
		String separator = System.lineSeparator();
		// Each event prints a line naming its kind, then a line naming the file, joined by the
		// platform line separator.
		assertTrue(text.contains("File created" + separator + "File " + new File(folder, "new.txt") + " changed"), text);
		assertTrue(text.contains("File modified" + separator + "File " + new File(folder, "old.txt") + " changed"), text);
		assertTrue(text.contains("File deleted" + separator + "File " + new File(folder, "new.txt") + " changed"), text);
	}
}
