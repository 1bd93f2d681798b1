/*
 * Holds the sign settings shared by numeric parser fields, plus two helpers that subclasses call
 * inside their own parse implementations. isNegative reads the raw text to decide whether the
 * value is negative, and stripSign removes the sign markers so the digits can be converted. Both
 * helpers read the same minus sign and pattern, so a setter call changes how every later call
 * reads signs.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.text.ParseException;

public abstract class NumberField<T extends Number> extends ParserField<T> {

	private Character groupingSeparator_ = Character.valueOf(',');
	
	private Character minusSign_ = Character.valueOf('-');
	
	private Character plusSign_ = Character.valueOf('+');
	
	private NegativePattern negativePattern_ = NegativePattern.MINUS_SIGN;
	
	private Double multiplier_ = Double.valueOf(1.0);
	
	public enum NegativePattern {
		MINUS_SIGN,
		PARENTHESIS,
		FOLLOWING_MINUS_SIGN;
	}
	
	public NumberField() {
		
	}

	public NumberField(Character groupingSeparator, Character minusSign,
			Character plusSign, NegativePattern negativePattern,
			Double multiplier) {
		super();
		groupingSeparator_ = groupingSeparator;
		minusSign_ = minusSign;
		plusSign_ = plusSign;
		negativePattern_ = negativePattern;
		multiplier_ = multiplier;
	}

	@Override
	protected abstract T parse(String value) throws ParseException;
	
	/**
	 * An empty string is never negative. Otherwise only the position named by the pattern is
	 * checked: with MINUS_SIGN, "-12" is negative but "12-" is not. Nothing is trimmed first, so a
	 * leading space hides a leading sign.
	 */
	protected boolean isNegative(String number) {
		if (number.length() > 0) {
			switch(negativePattern_) {
			case MINUS_SIGN: return number.charAt(0) == minusSign_;
			case PARENTHESIS: return number.charAt(0) == '(' && number.charAt(number.length() - 1) == ')';
			case FOLLOWING_MINUS_SIGN: return number.charAt(number.length() - 1) == minusSign_;		
			}
		}
		return false;
	}

	protected String stripSign(String number) {
		String result;
		switch(negativePattern_) {
		// The minus and plus signs form one regex character class, so a single leading sign of
		// either kind is removed: "+5" and "-5" both give "5". Whether the value was negative must
		// come from isNegative.
		case MINUS_SIGN: result = number.replaceFirst("\\A[" + minusSign_ + plusSign_ + "]", "").trim(); break;
		case PARENTHESIS: result = number.replaceFirst("\\A[(]","").replaceFirst("[)]\\Z", "").trim(); break; 
		case FOLLOWING_MINUS_SIGN: result = number.replaceFirst("[" + minusSign_ + plusSign_ + "]\\Z", "").trim(); break;
		default: result = number;
		}
		return result;
	}
	
	/**
	 * Each default matches the field's initializer, so the no-argument constructor already yields
	 * these values.
	 */
	@ConfigParam(required=false,defaultValue=",")
	public Character getGroupingSeparator() {
		return groupingSeparator_;
	}

	public void setGroupingSeparator(Character groupingSeparator) {
		groupingSeparator_ = groupingSeparator;
	}

	@ConfigParam(required=false,defaultValue="-")
	public Character getMinusSign() {
		return minusSign_;
	}

	public void setMinusSign(Character minusSign) {
		minusSign_ = minusSign;
	}

	@ConfigParam(required=false,defaultValue="+")
	public Character getPlusSign() {
		return plusSign_;
	}

	public void setPlusSign(Character plusSign) {
		plusSign_ = plusSign;
	}

	@ConfigParam(required=false,defaultValue="MINUS_SIGN")
	public NegativePattern getNegativePattern() {
		return negativePattern_;
	}

	public void setNegativePattern(NegativePattern negativePattern) {
		negativePattern_ = negativePattern;
	}

	@ConfigParam(required=false,defaultValue="1")
	public Double getMultiplier() {
		return multiplier_;
	}

	public void setMultiplier(Double multiplier) {
		multiplier_ = multiplier;
	}
	
}
