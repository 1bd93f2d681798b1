/*
 * Parses text into a Double under a configurable number format. Grouping characters are removed,
 * the sign is detected and stripped, and a custom decimal separator is mapped to '.'. When a fixed
 * count of decimal digits is set, a decimal point is inserted that many characters from the right.
 * The result is the parsed value times the inherited multiplier, negated for negative input, and
 * six preset formats are offered for trying against sample data.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

@ClassShortName("Double")
public class DoubleField extends NumberField <Double> {
    /**
     * Null or negative means the decimal part may have any length and no point is inserted.
     */
    private Integer decimalDigitsNumber_ = null;
    private Character decimalSeparator_ = '.';
    
    public DoubleField() {
        
    }
    
    public DoubleField(Character decimalSeparator, Character groupingSeparator, Character minusSign, Character plusSign, NegativePattern negativePattern,
            Double multiplier, Integer decimalDigitsNumber) {
        super(groupingSeparator, minusSign, plusSign, negativePattern, multiplier);
        this.decimalDigitsNumber_ = decimalDigitsNumber;
        this.decimalSeparator_ = decimalSeparator;
    }
    
    @Override
    protected Double parse(String value) throws ParseException {
        String tempValue = value.trim();
        StringBuffer newValue = new StringBuffer();
        
        for (int i=0; i<tempValue.length(); ++i) {
            char c = tempValue.charAt(i);
            
            // Every occurrence of the grouping character is dropped, so with grouping '.' and
            // decimal ',' the text 1.234,56 becomes 1234,56 before the decimal mapping.
            if (c != getGroupingSeparator()) {
                newValue.append(c);
            }
        }
        
        tempValue = newValue.toString();
        
        // The sign test runs on the text before stripSign is applied, and its result is folded
        // into the multiplier.
        double multiplier = getMultiplier() * (isNegative(tempValue) ? -1 : 1);
        
        tempValue = stripSign(tempValue);
        
        if (decimalSeparator_ != null) {
            // The separator sits in a character class so that '.' matches literally; 1234,56
            // becomes 1234.56.
            tempValue = tempValue.replaceAll("[" + decimalSeparator_ + ']', ".");
        }
        
        // A fixed number of decimal digits means the separator may be implicit and has to be inserted
        if ((decimalDigitsNumber_ != null) && (decimalDigitsNumber_ >= 0)) {
            // Text shorter than the required digit count cannot be split, for example 12 with
            // three digits.
            if (decimalDigitsNumber_ > tempValue.length()) {
                throw new ParseException("'" + value + "' does not have enough digits", 0);
            }
            
            int separatorPos = tempValue.length() - getDecimalDigitsNumber();
            
            // Traced for digit count d: d=0 turns 123 into 123.0, d=2 turns 45 into .45 and 12345
            // into 123.45, and a point already at the split position, as in 123.45 with d=2, is
            // left as is.
            if (separatorPos == tempValue.length()) {
                tempValue += ".0";
            } else if ((separatorPos == 0) && (tempValue.charAt(0) != '.')) {
                tempValue = '.' + tempValue;
            } else if ((separatorPos > 0) && (tempValue.charAt(separatorPos-1) != '.')) {
                tempValue = tempValue.substring(0, separatorPos) + '.' + tempValue.substring(separatorPos);
            }
        }
        
        try {
            // Any text Double rejects is reported as a ParseException at offset 0 that quotes the
            // original input.
            return new Double(tempValue) * multiplier;
        } catch (NumberFormatException nfe) {
            throw new ParseException("Number '" + value + "' is not valid", 0);
        }
    }

    @Override
    public List<ParserField<Double>> getPreconfiguredInstances() {
        // The six presets cover both pairings of '.' and ',' as decimal and grouping separators
        // under each of the three negative patterns, with multiplier 1 and any number of decimal
        // digits.
        List <ParserField <Double>> result = new LinkedList <ParserField <Double>> ();
        
        DoubleField doubleField = new DoubleField('.', ',', '-', '+', NegativePattern.MINUS_SIGN, 1.0D, null);
        result.add (doubleField);
        
        doubleField = new DoubleField(',', '.', '-', '+', NegativePattern.MINUS_SIGN, 1.0D, null);
        result.add (doubleField);
        
        doubleField = new DoubleField('.', ',', '-', '+', NegativePattern.FOLLOWING_MINUS_SIGN, 1.0D, null);
        result.add (doubleField);
        
        doubleField = new DoubleField(',', '.', '-', '+', NegativePattern.FOLLOWING_MINUS_SIGN, 1.0D, null);
        result.add (doubleField);
        
        doubleField = new DoubleField('.', ',', '-', '+', NegativePattern.PARENTHESIS, 1.0D, null);
        result.add (doubleField);
        
        doubleField = new DoubleField(',', '.', '-', '+', NegativePattern.PARENTHESIS, 1.0D, null);
        result.add (doubleField);
        
        return result;
    }

    @ConfigParam(required = false, description = "Number of digits that composes the decimal part (null means any number)")
    public Integer getDecimalDigitsNumber() {
        return decimalDigitsNumber_;
    }
    
    public void setDecimalDigitsNumber(Integer decimalDigitsNumber) {
        this.decimalDigitsNumber_ = decimalDigitsNumber;
    }

    @ConfigParam(required = false, description = "The decimal separator character", defaultValue=".")
    public Character getDecimalSeparator() {
        return decimalSeparator_;
    }

    public void setDecimalSeparator(Character decimalSeparator) {
        this.decimalSeparator_ = decimalSeparator;
    }
}
