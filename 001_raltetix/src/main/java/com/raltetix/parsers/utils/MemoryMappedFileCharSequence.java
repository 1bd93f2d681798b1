/*
 * Presents a file's bytes as characters by mapping the whole file read-only into memory. Each
 * character is one byte read as an unsigned value, matching ISO-8859-1, which toString also uses.
 * Sub-sequences share the same mapping and only shift their start and end.
 */
package com.raltetix.parsers.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * A CharSequence over a memory-mapped file.  Each byte of the file is
 * read as one character.
 *
 */
public class MemoryMappedFileCharSequence implements CharSequence {

	private MappedByteBuffer map_;
	
	private int start_;
	
	private int end_;
	
	private MemoryMappedFileCharSequence(MappedByteBuffer map, int start, int end) {
		map_ = map;
		start_ = start;
		end_ = end;
	}
	
	/**
	 * The stream must be a FileInputStream or the cast fails; the mapping covers the file's size
	 * at construction.
	 */
	public MemoryMappedFileCharSequence(InputStream in) throws IOException {
		FileInputStream fIn = (FileInputStream) in;
		FileChannel fc = fIn.getChannel();
		map_ = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		start_ = 0;
		end_ = map_.capacity();
	}
	
	@Override
	public int length() {
		return end_ - start_;
	}

	@Override
	public char charAt(int index) {
		byte val = map_.get(index + start_);
		// Masking gives a value from 0 to 255, so byte 0xE9 becomes char 233 instead of a negative
		// value.
		return (char) (val & 0xFF);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new MemoryMappedFileCharSequence(map_, start_ + start, start_ + end);
	}

	@Override
	public String toString() {
		byte[] buffer = new byte[end_ - start_];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = map_.get(start_ + i);
		}
		return new String(buffer, StandardCharsets.ISO_8859_1);
	}
}
