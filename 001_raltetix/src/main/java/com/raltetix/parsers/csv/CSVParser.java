/*
 * Splits delimited text lines into field arrays for the tabular parser base. It uses a regular
 * expression that splits on the separator only outside quoted values, then may strip enclosing
 * quotes, collapse doubled quotes and trim whitespace. The separator pattern and the two
 * quote-derived strings are cached state built from the separator and the quote character, so each
 * setter for those values rebuilds what depends on it. Header lines are always unquoted and
 * trimmed, while data lines follow the two trim flags.
 */
package com.raltetix.parsers.csv;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.parsers.MessageBuilder;
import com.raltetix.parsers.TabularDataParser;

import java.util.regex.Pattern;

public class CSVParser <T> extends TabularDataParser <T> {
    private String separator_ = ",";
    private char stringQuotationCharacter_ = '\"';
    private boolean trimQuotationCharacter_ = true;
    private boolean trimValues_ = true;
    
    /**
     * Compiled split regex, rebuilt by compilePattern whenever the separator or the quote
     * character changes.
     */
    private Pattern separatorPattern_;
     
    /**
     * Replacement string and the regex matching two consecutive quote characters, used to turn a
     * doubled quote back into a single one.
     */
    private String quotationCharacterString_;
    private String matchQuotationEscape_;
    
    public CSVParser(MessageBuilder <T> messageBuilder) {
        super(messageBuilder);
        quotationCharacterString_ = "" + stringQuotationCharacter_;
        matchQuotationEscape_ = "[" + stringQuotationCharacter_ + "]{2}";
        compilePattern();
    }
    
    // Matches the separator only when it is followed by an even number of quotation characters,
    // i.e. when it is not inside a quoted value
    private void compilePattern() {
        StringBuffer regex = new StringBuffer();
        regex.append(Pattern.quote(separator_));
        regex.append("(?=(?:[^").append(stringQuotationCharacter_).append("]*");
        regex.append(stringQuotationCharacter_).append("[^").append(stringQuotationCharacter_).append("]*");
        // The repeated group consumes quote pairs and the negative lookahead then forbids any
        // further quote, so in a,"b,c",d the comma after b sees one quote ahead and is not a split
        // point.
        regex.append(stringQuotationCharacter_).append(")*(?![^").append(stringQuotationCharacter_).append("]*[").append(stringQuotationCharacter_).append("]))");
        separatorPattern_ = Pattern.compile(regex.toString());
    }
    
    @Override
    protected String [] splitValues(String values) {
        // A limit of -1 keeps trailing empty fields, so a,b, yields three fields, the last one
        // empty.
        String [] fields = separatorPattern_.split(values, -1);
        trimAll(fields, isTrimQuotationCharacter(), isTrimValues());
        return fields;
    }
    
    @Override
    protected String [] splitHeader(String header) {
        String [] values = separatorPattern_.split(header, -1);
        
        // Header names are unquoted and trimmed whatever the configured flags are.
        trimAll(values, true, true);
        
        return values;
    }
    
    protected void trimAll(String [] strings, boolean trimQuotationCharacter, boolean trimValues) {
        for (int i=0; i<strings.length; ++i) {
            if ((trimQuotationCharacter) && (strings[i].length() > 0)) {
                if ((strings[i].charAt(0) == stringQuotationCharacter_) &&
                    (strings[i].charAt(strings[i].length()-1) == stringQuotationCharacter_)) {
                    // A quoted value of length 1 or 2, such as a lone quote or "", becomes empty;
                    // longer values lose their first and last character.
                    if (strings[i].length() > 2) {
                        strings[i] = strings[i].substring(1, strings[i].length()-1);
                    } else {
                        strings[i] = "";
                    }
                }
                // When quote trimming is on, doubled quotes collapse in every value whether or not
                // outer quotes were present, so "say ""hi""" becomes say "hi".
                strings[i] = strings[i].replaceAll(matchQuotationEscape_, quotationCharacterString_);
            }
            if (trimValues) {
                strings[i] = strings[i].trim();
            }
        }
    }
    
    @ConfigParam(required = false, description="The field separtor character", defaultValue=",")
    public String getSeparator() {
        return separator_;
    }
    
    public void setSeparator(String separator) {
        separator_ = separator;
        // The split pattern embeds the separator, so it must be recompiled here.
        compilePattern();
    }
    
    @ConfigParam(required = false, description="The string quotation character", defaultValue="\"")
    public char getStringQuotationCharacter() {
        return stringQuotationCharacter_;
    }
    
    public void setStringQuotationCharacter(char stringQuotationCharacter) {
        stringQuotationCharacter_ = stringQuotationCharacter;
        // compilePattern reads only the char field, so calling it before the derived strings are
        // refreshed still gives a matching pattern.
        compilePattern();
        quotationCharacterString_ = "" + stringQuotationCharacter_;
        matchQuotationEscape_ = "[" + stringQuotationCharacter_ + "]{2}";
    }
    
    @ConfigParam(required=false, description="Whether or not to trim the values", defaultValue="true")
    public boolean isTrimValues() {
        return trimValues_;
    }

    public void setTrimValues(boolean trimValues) {
        trimValues_ = trimValues;
    }
    
    public boolean isTrimQuotationCharacter() {
        return trimQuotationCharacter_;
    }
    
    @ConfigParam(required=false, description="Whether or not to trim the quotation character", defaultValue="true")
    public void setTrimQuotationCharacter(boolean trimQuotationCharacter) {
        trimQuotationCharacter_ = trimQuotationCharacter;
    }
}
