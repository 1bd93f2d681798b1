/*
 * Strips configured padding characters from a field's text, first from the left and then from the
 * right. If neither character is set, the text is returned unchanged.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.util.Collections;
import java.util.List;

@ClassShortName("String")
public class StringField extends ParserField<String> {

	private Character leftPaddingCharacter_;
	
	private Character rightPaddingCharacter_;
	
	public StringField() {
		
	}
	
	@Override
	public String parse(String field) {
		if (leftPaddingCharacter_ != null) {
			int i = 0;
			// If every character is padding, i reaches the length and the result is empty.
			while(i < field.length() && field.charAt(i) == leftPaddingCharacter_) {
				i++;
			}
			field = field.substring(i);
		}
		if (rightPaddingCharacter_ != null) {
			int i = field.length() - 1;
			// i stops at -1 when all remaining characters are padding, so substring(0, 0) yields
			// an empty string.
			while (i >= 0 && field.charAt(i) == rightPaddingCharacter_) {
				i--;
			}
			field = field.substring(0, i + 1);
		}
		
		return field;
	}

	public char getLeftPaddingCharacter() {
		return leftPaddingCharacter_;
	}
	
	@ConfigParam(required=false,description="The padding character to strip from the beginning of the field's value")
	public void setLeftPaddingCharacter(char leftPaddingCharacter) {
		leftPaddingCharacter_ = leftPaddingCharacter;
	}
	public char getRightPaddingCharacter() {
		return rightPaddingCharacter_;
	}
	
	@ConfigParam(required=false,description="The padding character to strip from the end of the field's value")
	public void setRightPaddingCharacter(char rightPaddingCharacter) {
		rightPaddingCharacter_ = rightPaddingCharacter;
	}
	
	public static void main(String[] args) {
		StringField field = new StringField();
		field.setLeftPaddingCharacter('_');
		field.setRightPaddingCharacter('*');
		
		// "_" is removed as left padding, leaving "***", which right padding removes entirely, so
		// an empty line is printed.
		System.out.println(field.parse("_***"));
	}

	@Override
	public List<ParserField<String>> getPreconfiguredInstances() {
		// The single preconfigured instance has no padding set, so it returns its input as is.
		return Collections.singletonList((ParserField<String>) new StringField());
	}
}
