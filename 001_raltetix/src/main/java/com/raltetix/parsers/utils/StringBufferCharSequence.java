/*
 * Loads an entire stream into a StringBuffer using the platform default charset, reading 1024
 * characters at a time until the reader reports no more. Sub-sequences share that buffer and keep
 * only their own start and end offsets, which charAt and toString add to every index.
 */
package com.raltetix.parsers.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StringBufferCharSequence implements CharSequence {

	private StringBuffer allChars_;
	
	private int start_;
	
	private int end_;
	
	private StringBufferCharSequence(StringBuffer chars, int start, int end) {
		allChars_ = chars;
		start_ = start;
		end_ = end;
	}
	
	public StringBufferCharSequence(InputStream in) throws IOException {
		StringBuffer allChars = new StringBuffer();
		char[] buffer = new char[1024];
		
		Reader reader = new InputStreamReader(in);
		
		int charsRead;
		while ((charsRead = reader.read(buffer)) > 0) {
			allChars.append(buffer, 0, charsRead);
		}
		
		allChars_ = allChars;
		start_ = 0;
		end_ = allChars.length();
	}
	
	public int length() {
		return end_ - start_;
	}

	public char charAt(int index) {
		return allChars_.charAt(index + start_);
	}

	public CharSequence subSequence(int start, int end) {
		return new StringBufferCharSequence(allChars_, start_ + start, start_ + end);
	}
	
	@Override
	public String toString() {
		return allChars_.substring(start_, end_);
	}
}
