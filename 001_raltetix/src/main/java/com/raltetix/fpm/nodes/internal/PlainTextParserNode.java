/*
 * Turns an input stream into parsed messages and pushes each one to a downstream node, and can
 * also send the whole batch as one list. init must run before process: it builds the parser
 * through the subclass's initParser and applies the configured encoding. process parses the stream
 * and then drains the parser one message at a time. A failure in parsing, in handling one message
 * or in delivering the list goes to the exception node together with the original stream instead
 * of being thrown. The connect and set methods wire the node before use.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.admin.config.annotations.NodeConnection;
import com.raltetix.fpm.admin.config.annotations.XmlTag;
import com.raltetix.fpm.nodes.ExceptionNonTerminalNode;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.NonTerminalNode;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.output.StopperNode;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.parsers.PlainTextParser;
import com.raltetix.parsers.PlainTextParserEventsListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@XmlTag(name = "plain-text-parser-node")
@ModelParams(value = { @ModelParam(name = "message-definition-file") })
@DefinitionFileParam("message-definition-file")
@NodeBeautifier(description = "Parser Node", smallIcon = "../icons/parser_16.gif", largeIcon = "../icons/parser_32.gif", category = "Text")
public abstract class PlainTextParserNode<OUT> extends NodeSupport implements
		OutputConnectable<InputStream>, NonTerminalNode,
		ExceptionNonTerminalNode<InputStream> {

	private PlainTextParser<OUT> parser_;

	private OutputConnectable<? super OUT> nextNode_;

	private OutputConnectable<? super List<OUT>> nodeConnectedToListOut_;

	private String encoding_ = "ISO-8859-1";

	// Counts the messages pulled during the latest process call. It is reset at the start of each
	// call and goes up even when handling a message fails.
	private int messageCounter_;

	private ExceptionOutputConnectable<? super InputStream> nodeConnectedToException_;

	public void process(InputStream in) throws Exception {
		messageCounter_ = 0;
		try {
			// A parse failure is reported and does not end the method; the loop below still drains
			// whatever messages the parser says it has.
			parser_.parse(in);
		} catch (Exception exc) {
			getNodeConnectedToException().processException(exc, in);
		}
		// The batch list is filled only when a list consumer is connected and that consumer is not
		// a StopperNode.
		boolean collectItems = getNodeConnectedToItemsList() != null
				&& !(getNodeConnectedToItemsList() instanceof StopperNode);

		List<OUT> items = new ArrayList<OUT>();

		while (parser_.hasMoreMessages()) {
			try {
				OUT o = parser_.nextMessage();
				// The item goes downstream before it is added to the list, so an item whose
				// downstream handling throws is left out of the batch.
				nextNode_.process(o);
				if (collectItems) {
					items.add(o);
				}
			} catch (Exception exc) {
				getNodeConnectedToException().processException(exc, in);
			}
			// The counter sits outside the try, so three messages where the second one fails give
			// a counter of 3 and a list of 2.
			messageCounter_++;
		}
		if (collectItems) {
			try {
				getNodeConnectedToItemsList().process(items);
			} catch (Exception exc) {
				getNodeConnectedToException().processException(exc, in);
			}
		}
	}

	@Override
	public void init() throws Exception {
		// The parser must exist before setEncoding is called, and the encoding reaches the parser
		// only here, so a change after init has no effect until init runs again.
		parser_ = initParser();
		parser_.setEncoding(encoding_);
	}

	public void connectNodeToItem(OutputConnectable<? super OUT> node) {
		nextNode_ = node;
	}

	@NodeConnection(order = 0)
	public OutputConnectable<? super OUT> getNodeConnectedToItem() {
		return nextNode_;
	}

	// Subclasses supply the parser; it is called once for each init.
	protected abstract PlainTextParser<OUT> initParser()
			throws ConfigurationException;

	protected PlainTextParser<OUT> getParser() {
		return parser_;
	}

	public OutputConnectable<? super List<OUT>> getNodeConnectedToItemsList() {
		return nodeConnectedToListOut_;
	}

	@NodeConnection(order = 1)
	public void connectNodeToItemsList(
			OutputConnectable<? super List<OUT>> node) {
		nodeConnectedToListOut_ = node;
	}

	@ConfigParam(required = true, defaultValue = "ISO-8859-1")
	public String getEncoding() {
		return encoding_;
	}

	public void setEncoding(String encoding) {
		encoding_ = encoding;
	}

	public void setParserEventsListener(
			PlainTextParserEventsListener<OUT> listener) {
		// This only works after init, because the parser field is null until then.
		getParser().setEventsListener(listener);
	}

	// The value reflects the current or most recent process call.
	public int getMessageCounter() {
		return messageCounter_;
	}

	public ExceptionOutputConnectable<? super InputStream> getNodeConnectedToException() {
		return nodeConnectedToException_;
	}

	public void connectNodeToException(
			ExceptionOutputConnectable<? super InputStream> node) {
		nodeConnectedToException_ = node;
	}

}
