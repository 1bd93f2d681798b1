/*
 * Splits header and data lines into fields by configured column positions, passing both through
 * the same splitLine routine for its TabularDataParser parent. Each column is cut at its own
 * offset, so gaps between columns are skipped, and any text after the last column becomes one
 * extra field. With no columns configured, a line comes back whole as a single field.
 */
package com.raltetix.parsers.fixedwidth;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.parsers.MessageBuilder;
import com.raltetix.parsers.TabularDataParser;

import org.apache.commons.lang.ArrayUtils;

public class FixedWidthParser<T> extends TabularDataParser<T> {

	
	private Column[] columns_ = new Column[0];
	
	public FixedWidthParser(MessageBuilder<T> messageBuilder) {
		super(messageBuilder);
	}

	@Override
	protected String[] splitHeader(String header) {
		return splitLine(header);
	}

	@Override
	protected String[] splitValues(String message) {
		return splitLine(message);
	}

	/**
	 * With columns (0,3) and (3,2), "abcdefg" gives abc, de and the trailing fg, while "abcd"
	 * gives abc and d because the end is clamped to the line length. A column whose offset lies
	 * past the line end makes substring throw, and the result is cut to the columns before it.
	 */
	private String[] splitLine(String line) {
		if (columns_.length == 0) {
			return new String[] {line};
		}
		String[] result = new String[columns_.length];
		int currentPos = 0;
		for (int i = 0; i < columns_.length; i++) {
			Column column = columns_[i];
			currentPos = column.getOffset();
			try {
				result[i] = line.substring(currentPos, Math.min(line.length(), currentPos + column.getLength()));
			} catch (StringIndexOutOfBoundsException exc) {
				result = (String[])ArrayUtils.subarray(result, 0, i);
				break;
			}
			currentPos += column.length_;
		}
		
		if (currentPos < line.length()) {
			result = (String[])ArrayUtils.add(result, line.substring(currentPos));
		}
		
		return result;
	}

	@ConfigParam(required=false)
	public Column[] getColumns() {
		return columns_;
	}

	public void setColumns(Column... columns) {
		if (columns == null) {
			columns = new Column[0];
		}
		this.columns_ = columns;
	}
	
	
}
