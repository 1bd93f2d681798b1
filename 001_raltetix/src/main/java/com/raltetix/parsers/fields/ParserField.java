/*
 * Converts one raw text field into a typed value: parseValue cleans the string and then hands it
 * to the subclass's parse method. Cleaning runs in a fixed order: whitespace trim, then removal of
 * the configured pad characters, then the null pattern, so the pattern sees the text after
 * trimming and unpadding. A field left null or empty is returned as null when optional and
 * rejected otherwise. The setters hold the configuration that parseValue reads on each call.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Pattern;

public abstract class ParserField<T> {

	private boolean optional_ = false;
	
	private String	notes_;
	
	private boolean trim_ = true;
	
	private Character leftPadCharacter_;
	
	private Character rightPadCharacter_;
	
	private Pattern nullPattern_;
	
	public T parseValue(String field) throws ParseException {
		
		if (field != null) {
			if (trim_) {
				field = field.trim();
			}
		}
		
		field = removePadding(field);
		
		if (nullPattern_ != null && field != null) {
			if (nullPattern_.matcher(field).matches()) {
				field = null;
			}
		}
		
		// Empty covers a blank string after trimming and a field that was all padding, e.g. "0000"
		// with left pad '0' becomes ""; the ParseException carries error offset 0.
		if (field == null || field.length() == 0) {
			if (optional_) {
				return null;
			} else {
				throw new ParseException(getClass().getName() + " Field is not optional", 0);
			}
		}
		
		return parse(field);
	}
	
	/**
	 * Strips runs of the left pad character from the front and of the right pad character from the
	 * back, e.g. "00042**" with pads '0' and '*' gives "42". The right scan stops at startIndex so
	 * the two scans never cross, and an all-padding field yields an empty string rather than an
	 * invalid substring.
	 */
	private String removePadding(String field) {
		String result;
		if (field != null && (leftPadCharacter_ != null || rightPadCharacter_  != null)) {
			int startIndex = 0;
			int endIndex = field.length() - 1;
			
			if (leftPadCharacter_ != null) {
				while(startIndex < field.length() && field.charAt(startIndex) == leftPadCharacter_) {
					startIndex++;
				}
			}
			
			if (rightPadCharacter_ != null) {
				while (endIndex >= startIndex && field.charAt(endIndex) == rightPadCharacter_) {
					endIndex--;
				}
			}
			
			result = field.substring(startIndex, endIndex + 1);
			
		} else {
			result = field;
		}
		return result;
	}

	protected abstract T parse(String field) throws ParseException;

	@ConfigParam(required=false)
	public boolean isOptional() {
		return optional_;
	}

	public void setOptional(boolean optional) {
		optional_ = optional;
	}
	
	@ConfigParam(required=false, group = "ID")
	public String getNotes() {
		return notes_;
	}

	public void setNotes(String notes) {
		notes_ = notes;
	}

	@ConfigParam(required=false, group="Padding")
	public Character getLeftPadCharacter() {
		return leftPadCharacter_;
	}

	public void setLeftPadCharacter(Character leftPadCharachter) {
		this.leftPadCharacter_ = leftPadCharachter;
	}

	@ConfigParam(required=false,group="Padding")
	public Character getRightPadCharacter() {
		return rightPadCharacter_;
	}

	public void setRightPadCharacter(Character rightPadCharachter) {
		this.rightPadCharacter_ = rightPadCharachter;
	}

	@ConfigParam(required=false,group="Padding",defaultValue="true")
	public boolean isTrim() {
		return trim_;
	}

	public void setTrim(boolean trim) {
		this.trim_ = trim;
	}

	@ConfigParam(required=false,group="Padding")
	public Pattern getNullPattern() {
		return nullPattern_;
	}

	public void setNullPattern(Pattern nullValue) {
		this.nullPattern_ = nullValue;
	}

	public abstract List<ParserField<T>> getPreconfiguredInstances();
	
	
}
