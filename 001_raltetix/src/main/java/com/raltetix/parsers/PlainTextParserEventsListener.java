package com.raltetix.parsers;

/**
 * Told by a {@link PlainTextParser} of each record it reads.
 */
public interface PlainTextParserEventsListener<T> {

	/** The record was turned into the message. */
	public void onMessage(String record, T message);

	/** The record could not be turned into a message. */
	public void onError(String record, Exception exception);
}
