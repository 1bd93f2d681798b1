/*
 * Checks what NodeInspector finds by reflection on two node classes, and what TestNodeInspection
 * prints. For FixedFileReaderInputNode it expects a node that can be connected to but is not an
 * event listener, Event as input, FileInputStream on the out exit and Event on the exception exit.
 * For MappingNode only the first model parameter name is checked.
 */
package com.raltetix.fpm.nodes.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.input.FixedFileReaderInputNode;
import com.raltetix.fpm.nodes.internal.MappingNode;

import java.io.FileInputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class NodeInspectorTest
{
	@Test
	void inspectorReportsInputOutputsExceptionsAndModelParams() throws Exception
	{
		NodeInspector inspector = new NodeInspector(FixedFileReaderInputNode.class);
		assertTrue(inspector.isOutputConnectable());
		assertFalse(inspector.isEventListener());
		assertEquals(Event.class, inspector.getInputMessageType());
		assertEquals(Collections.singletonMap("out", FileInputStream.class), inspector.getOutputMessageTypes());
		assertEquals(Collections.singletonMap("exception", Event.class), inspector.getExceptionMessageTypes());
		assertEquals("mapping-definition-file", new NodeInspector(MappingNode.class).getModelParams().value()[0].name());
	}

	@Test
	void mainPrintsTheInspectionOfTheFixedFileReader() throws Exception
	{
		// printedBy captures what main prints, so the assertions match lines of that text; passing
		// the text as the failure message shows the whole output when a line is missing.
		String text = TestRuntime.printedBy(() -> TestNodeInspection.main(new String[0]));
		assertTrue(text.contains("input message type: com.raltetix.fpm.events.Event"), text);
		assertTrue(text.contains("out --> java.io.FileInputStream"), text);
		assertTrue(text.contains("exception --> com.raltetix.fpm.events.Event"), text);
	}
}
