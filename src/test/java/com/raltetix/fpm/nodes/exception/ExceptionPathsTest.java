/*
 * Runs messages into a triggered test domain whose nodes fail on purpose, and checks where each
 * exception goes. The cases are a default handler that makes the process roll back, an ignore node
 * that logs and lets it commit, a node that reads the exception through a dynamic parameter, an
 * expression that cannot be evaluated, and a subprocess whose outputs are wired to the parent's
 * recorders. All nodes are built once in start and kept in static fields, so each test feeds one
 * entry node through domain_.run and then reads the shared recorders, the counting resource or the
 * note queue. Because every test shares these, counters are compared before and after a run, and
 * each test polls only what its own run produced.
 */
package com.raltetix.fpm.nodes.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.BusinessProcessInput;
import com.raltetix.fpm.BusinessProcessOutput;
import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.CountingResource;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.instrumentation.interceptors.Interceptors;
import com.raltetix.fpm.nodes.DynaParamsNode;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.internal.CastNode;
import com.raltetix.fpm.nodes.internal.DecisionNode;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.fpm.resources.ResourcesManager;
import com.raltetix.utils.scripting.EvaluationException;
import com.raltetix.utils.scripting.Language;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExceptionPathsTest
{
	/** Fails for the user "fail", hands the event on otherwise. */
	public static class CheckNode extends SingleExitInternalNodeSupport<JMXEvent, JMXEvent>
	{
		@Override
		protected JMXEvent perform(JMXEvent event)
		{
			// Only the exact user id "fail" throws; the message becomes the exception text, e.g.
			// "failed for fail", which the tests match.
			if (event.getUserId().equals("fail"))
				throw new IllegalStateException("failed for " + event.getUserId());
			return event;
		}
	}

	/** Keeps the note its dynamic parameter gives for each exception. */
	public static class NoteTakerNode extends NodeSupport implements ExceptionOutputConnectable<Object>
	{
		private String note_;
		/**
		 * A queue the tests poll, so a missing note gives null instead of blocking.
		 */
		final BlockingQueue<String> notes_ = new LinkedBlockingQueue<String>();

		public void processException(Exception exception, Object message)
		{
			// Stores note_ as it stands when the exception arrives; the tests expect the dynamic
			// parameter to have set it from that exception and message, so one entry is queued per
			// exception.
			notes_.add(note_);
		}

		@ConfigParam(dynamic = true)
		public String getNote()
		{
			return note_;
		}

		public void setNote(String note)
		{
			note_ = note;
		}
	}

	public static class SubProcess extends BusinessProcess
	{
		BusinessProcessInput<JMXEvent> input_;
		BusinessProcessOutput<JMXEvent> output_;

		public SubProcess(String id)
		{
			super(id);
		}

		@Override
		protected void init() throws Exception
		{
			input_ = addInput("in", JMXEvent.class);
			output_ = addOutput("out", JMXEvent.class);
			CheckNode check = TestRuntime.node(this, CheckNode.class, "check");
			input_.connectNodeToOut(check);
			check.connectNodeToOut(output_);
			// A failure inside the subprocess goes to its default stopper; the last test expects
			// it to come out of the subprocess exception output, which start connects to errors_.
			check.connectNodeToException(getDefaultStopperNode());
		}
	}

	private static TriggeredDomain domain_;
	/**
	 * Created eagerly and shared by all tests, so its commit and rollback counters only grow;
	 * tests read them before and after a run.
	 */
	private static CountingResource resource_ = new CountingResource("transaction");
	private static CheckNode rethrow_;
	private static CheckNode ignore_;
	private static CheckNode noted_;
	private static CastNode<JMXEvent> badExpression_;
	private static SubProcess sub_;
	private static RecorderNode results_;
	private static RecorderNode errors_;
	private static NoteTakerNode notes_;

	/**
	 * Wires a new check node to results_ on success and to the given handler on failure, so
	 * results_ must exist before this is called.
	 */
	private static CheckNode check(BusinessProcess process, String id, ExceptionOutputConnectable<Object> onException) throws Exception
	{
		CheckNode check = TestRuntime.node(process, CheckNode.class, id);
		check.connectNodeToOut(results_);
		check.connectNodeToException(onException);
		return check;
	}

	@SuppressWarnings("unchecked")
	@BeforeAll
	static void start() throws Exception
	{
		domain_ = TestRuntime.startTriggered("exceptions", (process, input) -> {
			ResourcesManager.getInstance().addResource(resource_);
			// The recorders are created before the check helper runs, because it connects each
			// check node to results_.
			results_ = TestRuntime.node(process, RecorderNode.class, "results");
			errors_ = TestRuntime.node(process, RecorderNode.class, "errors");
			rethrow_ = check(process, "rethrow", TestRuntime.node(process, DefaultExceptionHandlerNode.class, "handler"));
			ignore_ = check(process, "ignored", TestRuntime.node(process, IgnoreExceptionNode.class, "ignore"));
			notes_ = TestRuntime.node(process, NoteTakerNode.class, "notes");
			((DynaParamsNode) notes_).setDynamicParam("note", Language.JEXL.createExpression("${exception.message} of ${message.userId}", String.class));
			noted_ = check(process, "noted", notes_);

			badExpression_ = TestRuntime.node(process, CastNode.class, "cast");
			DecisionNode<JMXEvent> decision = TestRuntime.node(process, DecisionNode.class, "decision");
			((DynaParamsNode) decision).setDynamicParam("condition", Language.JEXL.createExpression("message.userId", Boolean.class));
			badExpression_.connectNodeToOut(decision);
			badExpression_.connectNodeToException(errors_);

			sub_ = Interceptors.createSubProcess(SubProcess.class, "sub");
			process.addSubProcess(sub_);
			// input_ and output_ are only assigned in SubProcess.init, so they are read after
			// initialize.
			sub_.initialize();
			sub_.output_.connect(results_);
			sub_.asExcOutput().connect(errors_);
		});
	}

	@AfterAll
	static void stop()
	{
		domain_.shutdown();
	}

	@Test
	void defaultHandlerRethrowsSoTheProcessRollsBack() throws Exception
	{
		// The counter is read first because other tests also move it.
		int rollbacks = resource_.rollbacks_.get();
		// The default handler rethrows, so the run ends in one rollback and nothing reaches the
		// success path.
		domain_.run(rethrow_, "fail");

		assertEquals(rollbacks + 1, resource_.rollbacks_.get());
		assertNull(results_.messages_.poll());
	}

	@Test
	void ignoreNodeLogsAtItsDefaultLevelAndTheProcessCommits() throws Exception
	{
		BlockingQueue<LoggingEvent> logged = new LinkedBlockingQueue<LoggingEvent>();
		// The level is lowered to DEBUG so that the ignore node's log call is not filtered out
		// before it reaches the capturing appender.
		Logger.getLogger(IgnoreExceptionNode.class).setLevel(Level.DEBUG);
		Logger.getLogger(IgnoreExceptionNode.class).addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				// Collects every logged event for the checks below.
				logged.add(event);
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		int commits = resource_.commits_.get();
		int rollbacks = resource_.rollbacks_.get();
		// The failure is logged and swallowed, so the resource commits once and is not rolled
		// back.
		domain_.run(ignore_, "fail");

		assertEquals(commits + 1, resource_.commits_.get());
		assertEquals(rollbacks, resource_.rollbacks_.get());
		// Only the first logged event is checked; it must carry the thrown exception.
		LoggingEvent event = logged.poll();
		assertEquals(Level.DEBUG, event.getLevel());
		assertEquals("failed for fail", event.getThrowableInformation().getThrowable().getMessage());
	}

	@Test
	void dynamicParameterOnTheExceptionPathSeesTheExceptionAndABadExpressionFails() throws Exception
	{
		domain_.run(noted_, "fail");
		assertEquals("failed for fail of fail", notes_.notes_.poll());

		// Sends "ann" into the cast node, whose decision then hits the non-Boolean condition.
		domain_.run(badExpression_, "ann");
		assertInstanceOf(EvaluationException.class, errors_.exceptions_.poll());
		// The recorder also gets the message that failed.
		assertInstanceOf(JMXEvent.class, errors_.next());
	}

	@Test
	void subprocessOutputAndExceptionOutputReachTheParentsNodes() throws Exception
	{
		// A good id passes the subprocess check node and leaves through its output to results_.
		domain_.run(sub_.input_, "ann");
		assertEquals("ann", ((JMXEvent) results_.next()).getUserId());

		// A failing id is expected to reach errors_ with both the exception and the original
		// message.
		domain_.run(sub_.input_, "fail");
		assertEquals("failed for fail", errors_.exceptions_.poll().getMessage());
		assertEquals("fail", ((JMXEvent) errors_.next()).getUserId());
	}
}
