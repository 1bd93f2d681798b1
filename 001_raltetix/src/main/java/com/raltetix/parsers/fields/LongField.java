/*
 * Parses integer text into a Long. The value is trimmed, every grouping separator character is
 * removed, and the sign is found through the inherited isNegative and stripSign. The digits are
 * then scaled by the multiplier. The preconfigured instances pair comma or period grouping with
 * each of three negative notations, using a multiplier of 1.0.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

@ClassShortName("Long")
public class LongField extends NumberField <Long> {
    public LongField() {
        
    }
    
    public LongField(Character groupingSeparator, Character minusSign, Character plusSign, NegativePattern negativePattern, Double multiplier) {
        super(groupingSeparator, minusSign, plusSign, negativePattern, multiplier);
    }
    
    @Override
    protected Long parse(String value) throws ParseException {
        String tempValue = value.trim();
        StringBuffer newValue = new StringBuffer();
        
        for (int i=0; i<tempValue.length(); ++i) {
            char c = tempValue.charAt(i);
            
            // Removes every occurrence of the separator, wherever it appears. With ',' the value
            // "1,234" becomes "1234".
            if (c != getGroupingSeparator()) {
                newValue.append(c);
            }
        }
        
        tempValue = newValue.toString();
        
        // The sign is folded into the multiplier. A negative value with multiplier 1.0 gives -1.0.
        double multiplier = getMultiplier() * (isNegative(tempValue) ? -1 : 1);
        
        tempValue = stripSign(tempValue);
        
        try {
            // The long is multiplied by a double, and the cast truncates toward zero. For example,
            // 1234 × -1.0 gives -1234. Magnitudes above 2^53 can lose precision in the double.
            return new Long((long) (new Long(tempValue) * multiplier));
        } catch (NumberFormatException nfe) {
            // The message quotes the original untrimmed input, not the cleaned digits.
            throw new ParseException("'" + value + "' is not a valid integer number", 0);
        }
    }

    @Override
    public List<ParserField<Long>> getPreconfiguredInstances() {
        List <ParserField <Long>> result = new LinkedList <ParserField <Long>> ();
        
        LongField longField = new LongField(',', '-', '+', NegativePattern.MINUS_SIGN, 1.0D);
        result.add(longField);
        // With '.' as the grouping separator, "1.234" reads as 1234.
        longField = new LongField('.', '-', '+', NegativePattern.MINUS_SIGN, 1.0D);
        result.add(longField);
        
        longField = new LongField(',', '-', '+', NegativePattern.FOLLOWING_MINUS_SIGN, 1.0D);
        result.add(longField);
        longField = new LongField('.', '-', '+', NegativePattern.FOLLOWING_MINUS_SIGN, 1.0D);
        result.add(longField);
        
        longField = new LongField(',', '-', '+', NegativePattern.PARENTHESIS, 1.0D);
        result.add(longField);
        longField = new LongField('.', '-', '+', NegativePattern.PARENTHESIS, 1.0D);
        result.add(longField);
        
        return result;
    }
}
