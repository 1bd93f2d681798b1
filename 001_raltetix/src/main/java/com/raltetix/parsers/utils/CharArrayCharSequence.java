package com.raltetix.parsers.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * A simple CharSequence implementation that copies a stream into a character array.
 * Sub-sequences share the same array and only keep their own index data.
 */
public class CharArrayCharSequence implements CharSequence {

	private char[] buffer_;
	
	private int start_;
	
	private int end_;
	
	public CharArrayCharSequence(InputStream in, Charset encoding) throws IOException {
		// The whole stream is read into memory up front and decoded with the given charset.
		buffer_ = IOUtils.toCharArray(in, encoding.toString());
		start_ = 0;
		end_ = buffer_.length;
	}
	
	private CharArrayCharSequence(char[] buffer, int start, int end) {
		buffer_ = buffer;
		start_ = start;
		end_ = end;
	}
	
	public int length() {
		return end_ - start_;
	}

	/**
	 * The index is not checked against end_; only the backing array bounds apply.
	 */
	public char charAt(int index) {
		return buffer_[start_ + index];
	}

	/**
	 * Offsets are relative to this sequence. subSequence(2, 5) of a sequence starting at 10 covers
	 * buffer positions 12 to 15.
	 */
	public CharSequence subSequence(int start, int end) {
		return new CharArrayCharSequence(buffer_, start_ + start, start_ + end);
	}
	
	public String toString() {
		return new String(buffer_, start_, end_ - start_);
	}
}
