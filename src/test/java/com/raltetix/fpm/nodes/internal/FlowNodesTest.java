/*
 * Builds one triggered domain holding several small flows and runs each from its entry node. The
 * flows are a fork, a splitter into a collector, a decision into a custom switch, a sleep through
 * a cast into a mapping, context parameters, bean printing and a message writer. Most flows end in
 * the shared recorders one_ and two_, which each test drains of what it produced. The custom nodes
 * extend the base node classes with their own exits, and the last test calls a collector node's
 * perform directly, without the domain.
 */
package com.raltetix.fpm.nodes.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.nodes.DynaParamsNode;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.log.MessageWriter;
import com.raltetix.fpm.nodes.output.PrintBeanOutputNode;
import com.raltetix.fpm.nodes.output.StopperNode;
import com.raltetix.fpm.nodes.support.InternalNodeSupport;
import com.raltetix.utils.scripting.Language;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FlowNodesTest
{
	/** Hands on each character of the user id of the event, as a String. */
	public static class SplitterNode extends InternalNodeSupport<JMXEvent>
	{
		private OutputConnectable<? super String> out_;

		public void connectNodeToOut(OutputConnectable<? super String> node)
		{
			out_ = node;
		}

		@Override
		protected void processMessage(JMXEvent event) throws Exception
		{
			// For "abcd" this sends "a", "b", "c" and "d", one process call each; out_ must be
			// connected first.
			for (char c : event.getUserId().toCharArray())
				out_.process(String.valueOf(c));
		}
	}

	/** A switch as a domain writes one: even lengths to one exit, odd to the other. */
	public static class LengthSwitch extends SwitchNode<JMXEvent>
	{
		private OutputConnectable<? super JMXEvent> even_;
		private OutputConnectable<? super JMXEvent> odd_;

		public void connectNodeToEven(OutputConnectable<? super JMXEvent> node)
		{
			even_ = node;
		}

		public void connectNodeToOdd(OutputConnectable<? super JMXEvent> node)
		{
			odd_ = node;
		}

		@Override
		protected void processMessage(JMXEvent event) throws Exception
		{
			// The length 4 of "anna" goes to even, the length 3 of "ann" to odd.
			if (event.getUserId().length() % 2 == 0)
				even_.process(event);
			else
				odd_.process(event);
		}
	}

	/** Greets the user with the greeting of the init params. */
	public static class GreetingMapping extends MappingNode<Event, String>
	{
		@Override
		protected String perform(Event event)
		{
			// The test expects the greeting "Dear", so "ann" becomes "Dear ann".
			return getInitParams().getProperty("greeting") + " " + event.getUserId();
		}
	}

	private static TriggeredDomain domain_;
	private static RecorderNode one_;
	private static RecorderNode two_;
	private static ForkNode<JMXEvent> fork_;
	private static SplitterNode splitter_;
	private static DecisionNode<JMXEvent> decision_;
	private static LengthSwitch switch_;
	private static SleepNode<JMXEvent> sleep_;
	private static SetBusinessProcessContextParam context_;
	private static PrintBeanOutputNode print_;
	private static MessageWriter writer_;

	@SuppressWarnings("unchecked")
	@BeforeAll
	static void start() throws Exception
	{
		domain_ = TestRuntime.startTriggered("flow", (process, input) -> {
			one_ = TestRuntime.node(process, RecorderNode.class, "one");
			two_ = TestRuntime.node(process, RecorderNode.class, "two");

			fork_ = TestRuntime.node(process, ForkNode.class, "fork");
			fork_.connectNodeToOne(one_);
			fork_.connectNodeToTwo(two_);

			splitter_ = TestRuntime.node(process, SplitterNode.class, "splitter");
			Collector<String> collector = TestRuntime.node(process, Collector.class, "collector");
			splitter_.connectNodeToOut(collector);
			// With "abcd", "a" is kept, "b" is excluded, and "c" is kept and ends the collection,
			// so one_ receives the list [a, c] and no second message.
			collector.connectNodeToOut(one_);
			((DynaParamsNode) collector).setDynamicParam("terminate", Language.JEXL.createExpression("${message == 'c'}", Boolean.class));
			((DynaParamsNode) collector).setDynamicParam("excludeElement", Language.JEXL.createExpression("message == 'b'", Boolean.class));

			// Ids starting with "a" go to the switch, all others straight to two_.
			decision_ = TestRuntime.node(process, DecisionNode.class, "decision");
			((DynaParamsNode) decision_).setDynamicParam("condition", Language.JEXL.createExpression("message.userId.startsWith('a')", Boolean.class));
			switch_ = TestRuntime.node(process, LengthSwitch.class, "switch");
			decision_.connectNodeToTrue(switch_);
			decision_.connectNodeToFalse(two_);
			switch_.connectNodeToEven(one_);
			switch_.connectNodeToOdd(two_);

			sleep_ = TestRuntime.node(process, SleepNode.class, "sleep");
			// The delay is in milliseconds; the test checks that at least 300 ms pass.
			sleep_.setDelay(300);
			CastNode<Event> cast = TestRuntime.node(process, CastNode.class, "cast");
			GreetingMapping mapping = TestRuntime.node(process, GreetingMapping.class, "mapping");
			sleep_.connectNodeToOut(cast);
			cast.connectNodeToOut(mapping);
			mapping.connectNodeToOut(one_);

			context_ = TestRuntime.node(process, SetBusinessProcessContextParam.class, "context");
			// The names pair by position with the values set next: year gets the four-digit year
			// from the BeanShell date function, and who gets the node id, the user id in quotes
			// and a backslash, e.g. "context:\"ann\"\\" for "ann".
			context_.setNames(new String[] { "year", "who" });
			((DynaParamsNode) context_).setDynamicParamValues("values",
					Language.BEAN_SHELL.createExpression("functions.getFormattedDate(\"yyyy\")", Object.class),
					Language.BEAN_SHELL.createExpression("${node.getId()}:\"${message.getUserId()}\"\\", String.class));
			context_.connectNodeToOut(TestRuntime.node(process, StopperNode.class, "stopper"));

			print_ = TestRuntime.node(process, PrintBeanOutputNode.class, "print");
			print_.setMaxDepth(1);
			writer_ = TestRuntime.node(process, MessageWriter.class, "writer");
		});
	}

	@AfterAll
	static void stop()
	{
		domain_.shutdown();
	}

	@Test
	void forkSendsTheMessageToBothExitsAndACopyWhenSoSet() throws Exception
	{
		domain_.run(fork_, "ann");
		// Without cloning, both exits get the very same object.
		assertSame(one_.next(), two_.next());

		// This stays set on the shared fork node after the test.
		fork_.setCloneMessage(true);
		domain_.run(fork_, "bob");
		Object first = one_.next();
		Object second = two_.next();
		// With cloning, each exit gets its own copy with the same user id.
		assertNotSame(first, second);
		assertEquals("bob", ((JMXEvent) second).getUserId());
	}

	@Test
	void collectorGathersUntilItsTerminateConditionLeavingOutTheExcludedItems() throws Exception
	{
		domain_.run(splitter_, "abcd");

		assertEquals(Arrays.asList("a", "c"), one_.next());
		// The trailing "d" does not produce a second list.
		assertNull(one_.messages_.poll());
	}

	@Test
	void decisionRoutesOnItsJexlConditionAndTheSwitchOnWhatItChooses() throws Exception
	{
		// "anna" starts with a and has even length, so it goes to one_; "ann" starts with a but
		// has odd length, so it goes to two_; "bob" fails the condition and goes to two_.
		domain_.run(decision_, "anna");
		domain_.run(decision_, "ann");
		domain_.run(decision_, "bob");

		assertEquals("anna", ((JMXEvent) one_.next()).getUserId());
		assertEquals("ann", ((JMXEvent) two_.next()).getUserId());
		assertEquals("bob", ((JMXEvent) two_.next()).getUserId());
	}

	@Test
	void sleepCastAndMappingHandTheMessageOnDelayedAndMappedWithTheInitParams() throws Exception
	{
		long start = System.currentTimeMillis();
		domain_.run(sleep_, "ann");

		// The run returns only after the sleep, so at least 300 ms have passed.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("Dear ann", one_.next());
	}

	@Test
	void contextParamsTakeBeanShellValuesWithTheFunctionsAndTheNode() throws Exception
	{
		domain_.run(context_, "ann");

		// The expected year is the current one, formatted the same way.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), domain_.process_.getContextAttribute("year"));
		assertEquals("context:\"ann\"\\", domain_.process_.getContextAttribute("who"));
	}

	@Test
	void printBeanAndMessageWriterWriteTheMessage() throws Exception
	{
		// Captures what the print node writes while it runs.
		String printed = TestRuntime.printedBy(() -> domain_.run(print_, "ann"));
		assertTrue(printed.contains("ann"), printed);

		File file = new File("flow-messages.txt");
		// Deleted first so that exactly the two lines written here are counted.
		file.delete();
		writer_.setOutputFile(file.getPath());
		domain_.run(writer_, "ann");
		domain_.run(writer_, "bob");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// Each written line starts with the message's class name.
		assertTrue(lines.get(0).startsWith(JMXEvent.class.getName()));
	}

	@Test
	void iteratorCollectorMakesALinkedListByDefault() throws Exception
	{
		IteratorItemsCollectorNode<String> collector = new IteratorItemsCollectorNode<String>();
		// Called directly on a plain iterator without a domain; the default list type is
		// LinkedList.
		assertInstanceOf(LinkedList.class, collector.perform(Arrays.asList("a", "b").iterator()));
	}
}
