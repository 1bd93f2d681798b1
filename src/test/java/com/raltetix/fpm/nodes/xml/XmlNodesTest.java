/*
 * Round-trips a Note through XML inside one triggered process. NoteNode turns a string into a
 * Note, and WriteXmlFileNode writes it using a JAXB binding resource over the Note package. A
 * second chain opens that file and parses it back with XmlParserNode into a recorder. The static
 * fields carry the head nodes and the recorder out of the setup lambda, so the test can run each
 * chain directly and read the result.
 */
package com.raltetix.fpm.nodes.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.FileOpenerNode;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.ResourcesManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class XmlNodesTest
{
	/** Makes a note of the user id of the event. */
	public static class NoteNode extends SingleExitInternalNodeSupport<JMXEvent, Note>
	{
		@Override
		protected Note perform(JMXEvent event)
		{
			Note note = new Note();
			note.text_ = event.getUserId();
			note.priority_ = 3;
			return note;
		}
	}

	private static NoteNode note_;
	private static FileOpenerNode opener_;
	private static RecorderNode read_;

	@Test
	void writtenObjectReadsBackEqualThroughTheXmlParser() throws Exception
	{
		File written = new File("xml/out/note.xml");
		// Deleted first so a file left behind by an earlier run cannot make the content check
		// pass.
		written.delete();
		TriggeredDomain domain = TestRuntime.startTriggered("xml", (process, input) -> {
			XmlBindingResource binding = new XmlBindingResource("binding");
			binding.setPackages(Note.class.getPackage().getName());
			ResourcesManager.getInstance().addResource(binding);
			note_ = TestRuntime.node(process, NoteNode.class, "note");
			WriteXmlFileNode writer = TestRuntime.node(process, WriteXmlFileNode.class, "writer");
			writer.setXmlResource(binding);
			writer.setOutputFilePath(written.getPath());
			note_.connectNodeToOut(writer);
			opener_ = TestRuntime.node(process, FileOpenerNode.class, "opener");
			XmlParserNode<Note> parser = TestRuntime.node(process, XmlParserNode.class, "parser");
			parser.setResource(binding);
			read_ = TestRuntime.node(process, RecorderNode.class, "read");
			opener_.connectNodeToOut(parser);
			parser.connectNodeToOut(read_);
		});
		try
		{
			// The text holds <, > and &, so the writer must escape them; the next assertion checks
			// the escaped form in the raw file.
			domain.run(note_, "call <back> & write");
			assertTrue(new String(Files.readAllBytes(written.toPath()), "UTF-8").contains("<text_>call &lt;back&gt; &amp; write</text_>"));
			// Runs the reading chain on the file just written; the parsed Note must equal one
			// built by hand, which Note.equals decides by text and priority.
			domain.run(opener_, written.getPath());
		}
		finally
		{
			domain.shutdown();
		}
		Note expected = new Note();
		expected.text_ = "call <back> & write";
		expected.priority_ = 3;
		assertEquals(expected, read_.next());
	}
}
