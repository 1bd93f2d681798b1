/*
 * Tests the file reader input nodes in two ways. A fixed reader, started by a fired message, reads
 * the matching files of a folder and renames each one after its run commits or rolls back. Each
 * value of the reader's Action enum is also applied directly to a file to check where it puts it.
 * The first test builds its own domain and shuts it down before asserting; the second needs no
 * domain.
 */
package com.raltetix.fpm.nodes.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.ContentReaderNode;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.nodes.input.FileReaderNodeSupport.Action;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class FileReaderNodeTest
{
	/** Refuses the contents that start with "bad". */
	public static class RefusingNode extends SingleExitInternalNodeSupport<String, String>
	{
		@Override
		protected String perform(String content)
		{
			// Contents starting with "bad" fail, and the test expects that file to be renamed with
			// .error.
			if (content.startsWith("bad"))
				throw new IllegalStateException(content);
			return content;
		}
	}

	private static File write(File folder, String name, String content) throws Exception
	{
		folder.mkdirs();
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	void fixedFileReaderWithOnlyItsFolderAndPatternHandsEachFileOnThenRenamesItDoneOnCommitAndErrorOnRollback() throws Exception
	{
		File folder = new File("fixed-reader");
		FileUtils.deleteDirectory(folder);
		write(folder, "a.csv", "good");
		write(folder, "b.csv", "bad");
		write(folder, "c.txt", "other");
		// An array, because the lambda can only change the contents of an effectively final local,
		// not reassign it.
		RecorderNode[] recorders = new RecorderNode[2];
		TriggeredDomain domain = TestRuntime.startTriggered("reader", (process, input) -> {
			FixedFileReaderInputNode reader = TestRuntime.node(process, FixedFileReaderInputNode.class, "reader");
			reader.setInputDirectory(folder);
			// A glob, so c.txt is skipped and left as it is.
			reader.setPattern("*.csv");
			ContentReaderNode content = TestRuntime.node(process, ContentReaderNode.class, "content");
			RefusingNode refusing = TestRuntime.node(process, RefusingNode.class, "refusing");
			recorders[0] = TestRuntime.node(process, RecorderNode.class, "read");
			recorders[1] = TestRuntime.node(process, RecorderNode.class, "errors");
			input.connectNodeToOut(reader);
			reader.connectNodeToOut(content);
			reader.connectNodeToException(recorders[1]);
			content.connectNodeToOut(refusing);
			// Failures after the reader go to the default stopper, yet the test expects the
			// refusal to show up on the reader's exception exit with the event that started the
			// run.
			content.connectNodeToException(process.getDefaultStopperNode());
			refusing.connectNodeToOut(recorders[0]);
			refusing.connectNodeToException(process.getDefaultStopperNode());
		});
		try
		{
			domain.fire("reader");
		}
		finally
		{
			// Shuts down before the checks, even when fire fails.
			domain.shutdown();
		}

		assertEquals("good", recorders[0].next());
		assertInstanceOf(IllegalStateException.class, recorders[1].exceptions_.poll());
		assertInstanceOf(JMXEvent.class, recorders[1].next());
		// a.csv committed, b.csv rolled back, and c.txt was never read.
		assertTrue(new File(folder, "a.csv.done").exists());
		assertTrue(new File(folder, "b.csv.error").exists());
		assertTrue(new File(folder, "c.txt").exists());
		assertFalse(new File(folder, "a.csv").exists());
	}

	@Test
	void eachActionPutsTheFileWhereItSays() throws Exception
	{
		File folder = new File("actions");
		FileUtils.deleteDirectory(folder);
		File other = new File(folder, "other");
		other.mkdirs();
		List<File> targets = new ArrayList<File>();
		// Actions are taken in declaration order, which is the order the expected array below
		// follows.
		for (Action action : Action.values())
		{
			File file = write(folder, action + ".txt.tmp", "x");
			// Each call gets "done" as the new name or suffix, ".tmp" as the suffix to drop and
			// other as the target folder; the source file must be gone afterwards.
			targets.add(action.perform(file, "done", ".tmp", other));
			assertFalse(file.exists());
		}

		// For example, RENAME.txt.tmp under RENAME becomes RENAME.txt.done in place, and under
		// MOVE it becomes MOVE.txt in other; the null entry is an action that leaves no file, and
		// NONE only drops .tmp.
		File[] expected = { new File(folder, "RENAME.txt.done"), new File(folder, "done"), new File(other, "MOVE.txt"),
				new File(other, "MOVE_AND_RENAME.txt.done"), new File(other, "done"), null, new File(folder, "NONE.txt") };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i] == null ? null : expected[i].getAbsoluteFile(), targets.get(i));
		for (File target : targets)
			assertTrue(target == null || target.exists());
	}
}
