/*
 * Reads a single-byte-encoded file through a fixed-size window of decoded characters, so only part
 * of the file is held in memory at once. charAt translates an index into a file position and, when
 * that position is outside the decoded window or none is loaded, loadWindow reads and decodes a
 * new window around it. Sub-sequences copy the file handle, byte buffer and current window, then
 * slide their own window independently. Time spent loading windows is recorded in a monitor
 * readable through getTimeMonitor.
 */
package com.raltetix.parsers.utils;

import com.raltetix.utils.ElapsedTimeMonitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import sun.nio.cs.ThreadLocalCoders;

/**
 * A class to map characters from files on disk in a sliding window fashion.
 * Sub-sequences share the internal buffers, so instances are not thread-safe.
 */
@SuppressWarnings("restriction")
public class SlidingWindowCharSequence implements CharSequence {

	private static final int DEFAULT_WINDOW_SIZE = 1024 * 1024;
	
	private FileInputStream in_;
	
	private ByteBuffer window_;
	
	private int length_;
	
	private int start_ = 0;
	
	private int windowSize_ = DEFAULT_WINDOW_SIZE;
	
	private Charset charset_;
	
	private CharBuffer decoded_;
	
	private int bytesPerChar_;
	
	private int windowStart_;
	
	private ElapsedTimeMonitor timeMonitor_ = new ElapsedTimeMonitor();
	
	public SlidingWindowCharSequence(FileInputStream in, Charset charset) throws IOException {
		in_ = in;
		charset_ = charset;
		// For a charset with one char per byte, maxCharsPerByte is 1.0 and bytesPerChar_ is 1, so
		// the window buffer holds one mebibyte and the length is the count returned by
		// available().
		bytesPerChar_ = (int)(1 / ThreadLocalCoders.decoderFor(charset_).maxCharsPerByte());
		window_ = ByteBuffer.allocateDirect(windowSize_ * bytesPerChar_);
		length_ = in.available();
	}
	
	private SlidingWindowCharSequence(int start, int length) {
		start_ = start;
		length_ = length;
	}

	@Override
	public int length() {
		return length_;
	}

	@Override
	public char charAt(int index) {
		if (index < length_ && index >= 0) {
			index += start_;
			// With no window loaded decoded_ is null, and an index outside the window makes get
			// throw; both land in the catch, which loads a window and retries.
			try {
				return decoded_.get(index - windowStart_);
			} catch (Exception exc) {
				// Position lies outside the decoded window (or none loaded yet)
				loadWindow(index);
				return decoded_.get(index - windowStart_);
			}
		}
		throw new StringIndexOutOfBoundsException(index);
	}

	private void loadWindow(int center) {
		timeMonitor_.startMeasuring();
		// Centres the window on the requested index, clamped at 0: for index 2,000,000 the window
		// starts at 1,475,712 and covers up to 1,048,576 characters. The positional channel read
		// leaves the stream's own position unchanged.
		windowStart_ = Math.max(0, center - (windowSize_ / 2));
		int positionInFile = windowStart_ * bytesPerChar_;
		try {
			window_.clear();
			in_.getChannel().read(window_, positionInFile);
			window_.flip();
			decoded_ = charset_.decode(window_);
		} catch (IOException e) {
			throw new RuntimeException("error reading file at position " + positionInFile, e);
		}
		
		timeMonitor_.stopMeasuring();
	}
	
	@Override
	public CharSequence subSequence(int start, int end) {
		// The private constructor runs the field initialisers, so the new instance gets its own
		// time monitor, and its start offset is made absolute.
		SlidingWindowCharSequence newInstance = new SlidingWindowCharSequence(start_ + start, end - start);
		newInstance.in_ = in_;
		
		// The new instance shares the file, the buffers and the window state.
		newInstance.window_ = window_;
		newInstance.windowSize_ = windowSize_;
		newInstance.charset_ = charset_;
		newInstance.decoded_ = decoded_;
		newInstance.bytesPerChar_ = bytesPerChar_;
		newInstance.windowStart_ = windowStart_;
		
		return newInstance;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < length_; i++) {
			buffer.append(charAt(i));
		}
		return buffer.toString();
	}

	public ElapsedTimeMonitor getTimeMonitor() {
		return timeMonitor_;
	}
}
