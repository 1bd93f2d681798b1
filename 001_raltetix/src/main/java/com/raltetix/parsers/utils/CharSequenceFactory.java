package com.raltetix.parsers.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A factory class to create an appropriate CharSequence from an input stream.
 *
 */
public class CharSequenceFactory {

	/**
	 * 
	 * @param in The input stream to the character data.  A FileInputStream is wrapped
	 * 			 in a sliding window CharSequence implementation.
	 * @param encoding The encoding for the stream
	 * 
	 * @return A CharSequence wrapping the character data from the input stream.
	 */
	public static CharSequence newCharSequence(InputStream in, String encoding) throws IOException {
		return newCharSequence(in, Charset.forName(encoding));
	}
	
	public static CharSequence newCharSequence(InputStream in, Charset encoding) throws IOException {
		CharSequence buffer;
		if (in instanceof FileInputStream && encoding.newEncoder().maxBytesPerChar() == 1) {
			buffer = new SlidingWindowCharSequence((FileInputStream)in, encoding);
		} else {
			buffer = new CharArrayCharSequence(in, encoding);
		}
		return buffer;
	}
}
