/*
 * Converts text to a Boolean by matching the whole string against two regular expressions. The
 * true pattern is tried first, then the false pattern, and text that matches neither raises
 * ParseException. The patterns can be set directly or built from literal reference strings.
 * getPreconfiguredInstances builds a new list of common spellings on each call.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

@ClassShortName("Boolean")
public class BooleanField extends ParserField <Boolean> {
    /**
     * The defaults accept exactly "true" and "false", lowercase only.
     */
    private Pattern truePattern_ = Pattern.compile("true");
    private Pattern falsePattern_ = Pattern.compile("false");
    
    public BooleanField() {
        
    }
    
    public BooleanField(String trueReferenceValue, String falseReferenceValue) {
        setTrueReferenceValue(trueReferenceValue);
        setFalseReferenceValue(falseReferenceValue);
    }
    
    public BooleanField(Pattern truePattern, Pattern falsePattern) {
        setTruePattern(truePattern);
        setFalsePattern(falsePattern);
    }
    
    @Override
    public Boolean parse(String value) throws ParseException {
        // matches() needs the entire value to match, so "true " with a trailing space fails under
        // the default patterns. If a value matches both patterns, true wins because it is tested
        // first.
        if (truePattern_.matcher(value).matches()) {
            return true;
        }
        
        if (falsePattern_.matcher(value).matches()) {
            return false;
        }
        
        throw new ParseException("Unable to convert '" + 
                value + 
                "' to a boolean value using patterns [" + 
                truePattern_.pattern() + 
                ", " + 
                falsePattern_.pattern() + 
                "]",
                0);
    }

    @Override
    public List<ParserField<Boolean>> getPreconfiguredInstances() {
        List <ParserField <Boolean>> result = new LinkedList <ParserField <Boolean>> ();
        
        result.add(new BooleanField("true", "false"));
        // This instance differs from the first only by case-insensitive matching, so "TRUE" and
        // "False" are accepted.
        result.add(new BooleanField(Pattern.compile("true", Pattern.CASE_INSENSITIVE), Pattern.compile("false", Pattern.CASE_INSENSITIVE)));
        result.add(new BooleanField("1", "0"));
        result.add(new BooleanField("T", "F"));
        result.add(new BooleanField("Yes", "No"));
        
        return result; 
    }

    @ConfigParam(required=false, description="false value pattern")
    public Pattern getFalsePattern() {
        return falsePattern_;
    }

    public void setFalsePattern(Pattern falsePattern) {
        falsePattern_ = falsePattern;
    }

    @ConfigParam(required=false, description="true value pattern")
    public Pattern getTruePattern() {
        return truePattern_;
    }

    public void setTruePattern(Pattern truePattern) {
        truePattern_ = truePattern;
    }
    
    public void setFalseReferenceValue(String falseReferenceValue) {
        // \Q...\E makes the reference value literal, so "1.0" matches only that text and not
        // "1x0".
        setFalsePattern ( Pattern.compile("\\Q" + falseReferenceValue + "\\E") );
    }
    
    public void setTrueReferenceValue(String trueReferenceValue) {
        setTruePattern ( Pattern.compile("\\Q" + trueReferenceValue + "\\E") );
    }
}
