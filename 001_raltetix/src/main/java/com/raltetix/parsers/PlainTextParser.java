package com.raltetix.parsers;

import java.io.InputStream;

/**
 * A parser that turns a text stream into a sequence of messages.
 */
public interface PlainTextParser<T> {

	/** Reads the stream; the messages are then taken with {@link #nextMessage()}. */
	public void parse(InputStream in) throws Exception;

	public boolean hasMoreMessages();

	/** Returns the message of the next record; a bad record is skipped and its error thrown. */
	public T nextMessage() throws Exception;

	public void setEncoding(String encoding);

	public void setEventsListener(PlainTextParserEventsListener<T> listener);
}
