/*
 * Splits text from a stream into records at CRLF, LF or CR line endings. The subclass splits each
 * record into values, which go to the message builder together with the optional header. parse
 * must be called first: it loads the whole stream, resets the cursor, and takes the first record
 * as the header when firstLineHeader is set. Each nextMessage consumes its record before building,
 * so a failing record is skipped; the listener, if set, gets the message or the error, and the
 * error is rethrown.
 */
package com.raltetix.parsers;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.parsers.utils.CharSequenceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of tabular data: one record a line, optionally a header first. Subclasses
 * split the lines into values; the {@link MessageBuilder} makes a message of each record.
 */
public abstract class TabularDataParser<T> implements PlainTextParser<T> {

	/**
	 * \r\n is tried before \r and \n, so a CRLF ending counts as one separator rather than leaving
	 * an empty record between CR and LF.
	 */
	private static final Pattern RECORD_SEPARATOR = Pattern.compile("\r\n|\n|\r");

	private MessageBuilder<T> messageBuilder_;
	private PlainTextParserEventsListener<T> eventsListener_;
	private String encoding_;
	private boolean firstLineHeader_ = true;

	private CharSequence text_;
	private Matcher recordSeparator_;
	private int position_;
	private String[] header_;

	public TabularDataParser(MessageBuilder<T> messageBuilder) {
		messageBuilder_ = messageBuilder;
	}

	protected abstract String[] splitHeader(String header);

	protected abstract String[] splitValues(String values);

	public void parse(InputStream in) throws IOException {
		text_ = CharSequenceFactory.newCharSequence(in, encoding_);
		recordSeparator_ = RECORD_SEPARATOR.matcher(text_);
		position_ = 0;
		header_ = firstLineHeader_ && hasMoreMessages() ? splitHeader(nextRecord()) : null;
	}

	public boolean hasMoreMessages() {
		return text_ != null && position_ < text_.length();
	}

	public T nextMessage() throws Exception {
		String record = nextRecord();
		try {
			T message = messageBuilder_.buildMessage(header_, splitValues(record));
			if (eventsListener_ != null) {
				eventsListener_.onMessage(record, message);
			}
			return message;
		} catch (Exception exc) {
			if (eventsListener_ != null) {
				eventsListener_.onError(record, exc);
			}
			throw exc;
		}
	}

	/**
	 * For the text "a\r\nb", find(0) matches at positions 1 to 3, so the first call returns "a"
	 * and sets position_ to 3. The second call finds no separator, returns "b" and sets position_
	 * to 4, the length, so a trailing line ending never yields an empty record.
	 */
	private String nextRecord() {
		int start = position_;
		int end = text_.length();
		position_ = end;
		if (recordSeparator_.find(start)) {
			end = recordSeparator_.start();
			position_ = recordSeparator_.end();
		}
		return text_.subSequence(start, end).toString();
	}

	public void setEncoding(String encoding) {
		encoding_ = encoding;
	}

	public void setEventsListener(PlainTextParserEventsListener<T> listener) {
		eventsListener_ = listener;
	}

	@ConfigParam(required = false, description = "Whether the first line holds the names of the columns", defaultValue = "true")
	public boolean isFirstLineHeader() {
		return firstLineHeader_;
	}

	public void setFirstLineHeader(boolean firstLineHeader) {
		firstLineHeader_ = firstLineHeader;
	}
}
