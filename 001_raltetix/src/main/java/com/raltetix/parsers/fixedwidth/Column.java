/*
 * Describes a fixed-width column by its start offset and length, and builds one from text of the
 * form "offset,length": "5, 10" gives offset 5, length 10.
 */
package com.raltetix.parsers.fixedwidth;

import java.text.ParseException;

/**
 * A class to hold information about a string column in a fixed width format.
 */
public class Column {

	int length_;
	
	int offset_;
	
	public Column(int offset, int length) {
		length_ = length;
		offset_ = offset;
	}

	public int getLength() {
		return length_;
	}

	public void setLength(int length) {
		length_ = length;
	}

	public int getOffset() {
		return offset_;
	}

	public void setOffset(int offset) {
		offset_ = offset;
	}

	public static Column valueOf(String value) throws ParseException {
		// Text without exactly two comma-separated parts is rejected. Non-numeric parts make
		// Integer.parseInt throw NumberFormatException instead.
		String[] args = value.split(",");
		if (args.length != 2) {
			throw new ParseException ("Unparseable string '" + value + "'", 0);
		}
		
		int offset = Integer.parseInt(args[0].trim());
		int length = Integer.parseInt(args[1].trim());
		
		return new Column(offset, length);
	}
}
