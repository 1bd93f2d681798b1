/*
 * Reads text line by line, optionally dropping a first header line, and returns each line as an
 * array of fields in input order.
 */
package com.raltetix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader {

	private String fieldSeparator_;
	
	
	public CSVReader (final String fieldSeparator) {
		fieldSeparator_=fieldSeparator;
	}
	
	public List<String[]> parse (final InputStreamReader in, final boolean hasHeader) throws IOException	{
	
		List<String[]> list=new ArrayList<String[]>();
		
		BufferedReader fileReader=new BufferedReader(in);
		
		if (hasHeader) 
			fileReader.readLine();
		String line;
		
		while ((line=fileReader.readLine())!=null) {
			
			
			// The separator is used as a regular expression and trailing empty fields are dropped,
			// so "a,b,," split on "," gives two fields.
			list.add(line.split(fieldSeparator_));
			
		}
			
		fileReader.close();
		
		return list;
	}

	public String getFieldSeparator() {
		return fieldSeparator_;
	}

	public void setFieldSeparator(String fieldSeparator) {
		fieldSeparator_ = fieldSeparator;
	}

	
	
}
