package com.raltetix.parsers;

/**
 * Turns the values of one record of tabular data into a message.
 */
public interface MessageBuilder<T> {

	/**
	 * @param header the values of the header line, or null when the data has no header
	 * @param values the values of the record
	 */
	public T buildMessage(String[] header, String[] values) throws Exception;
}
