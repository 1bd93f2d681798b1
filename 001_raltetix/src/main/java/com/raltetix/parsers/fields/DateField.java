/*
 * Parses text into a Date using a strict SimpleDateFormat, with a configurable pattern and locale.
 * Changing the locale rebuilds the formatter and keeps the same pattern. Setting the pattern by
 * string uses whichever locale is current at that moment. The preconfigured instances are built
 * once into a static list, and every DateField shares that list.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@ClassShortName("Date")
public class DateField extends ParserField <Date> {
    /**
     * Starts with SimpleDateFormat's default pattern and the JVM default locale.
     */
    private SimpleDateFormat format_ = new SimpleDateFormat();
    private Locale locale_ = Locale.getDefault();
    
    /**
     * This is a static cache filled on the first call to getPreconfiguredInstances, and all
     * DateField objects share it.
     */
    private static List <ParserField <Date>> result_;

    public DateField() {
        
    }
    
    public DateField(String pattern) {
        format_ = new SimpleDateFormat(pattern);
        format_.setLenient(false);
    }

    public DateField(SimpleDateFormat format, Locale locale) {
        format_ = format;
        locale_ = locale;
        format_.setLenient(false);
    }
    
    @Override
    public Date parse(String value) throws ParseException {
        // Strictness is set again on every call because setFormat and setLocale replace format_
        // with a new, lenient formatter. When strict, "2021/02/30" with "yyyy/MM/dd" throws
        // instead of rolling over to March 2.
        format_.setLenient(false);
        // DateFormat.parse(String) starts reading at the beginning and does not need to consume
        // the whole string, so "2021/01/05xyz" still parses.
        return format_.parse(value);
    }

    @ConfigParam(required = true, description = "The date format")
    public String getFormat() {
        return format_.toPattern();
    }
    
    public void setFormat(SimpleDateFormat format) {
        format_ = format;
    }

    @ConfigParam()
    public void setFormat(String format) {
        // The new formatter uses the current locale_. Calling setLocale afterwards also works,
        // because it rebuilds the formatter from this pattern.
        format_ = new SimpleDateFormat(format, locale_);
    }
    
    @ConfigParam(required = false)
    public String getLocale() {
        // Only the language code is returned, and setLocale(String) builds a Locale from that
        // alone, so any country part is lost on a round trip.
        return locale_.getLanguage();
    }

    public void setLocale(String locale) {
        setLocale(new Locale(locale)); 
    }

    public void setLocale(Locale locale) {
        locale_ = locale;
        format_ = new SimpleDateFormat(format_.toPattern(), locale_);
    }
    
    @Override
    public List <ParserField <Date>> getPreconfiguredInstances() {
        // Later calls return the same list object, so any change made to it is seen by every
        // caller.
        if (result_ != null) {
            return result_;
        }
        
        result_ = new LinkedList <ParserField <Date>> ();
        
        result_.add(new DateField("yyyy/MM/dd HH:mm:ss"));
        result_.add(new DateField("yyyy/MM/dd HH:mm"));
        result_.add(new DateField("yyyy/MM/dd"));
        result_.add(new DateField("yy/MM/dd HH:mm:ss"));
        result_.add(new DateField("yy/MM/dd HH:mm"));
        result_.add(new DateField("yy/MM/dd"));
        
        result_.add(new DateField("MM/dd/yyyy HH:mm:ss"));
        result_.add(new DateField("MM/dd/yyyy HH:mm"));
        result_.add(new DateField("MM/dd/yyyy"));
        result_.add(new DateField("MM/dd/yy HH:mm:ss"));
        result_.add(new DateField("MM/dd/yy HH:mm"));
        result_.add(new DateField("MM/dd/yy"));
        
        result_.add(new DateField("dd/MM/yyyy HH:mm:ss"));
        result_.add(new DateField("dd/MM/yyyy HH:mm"));
        result_.add(new DateField("dd/MM/yyyy"));
        result_.add(new DateField("dd/MM/yy HH:mm:ss"));
        result_.add(new DateField("dd/MM/yy HH:mm"));
        result_.add(new DateField("dd/MM/yy"));
        
        result_.add(new DateField("yyyyMMdd"));
        result_.add(new DateField("yyMMdd"));
        
        result_.add(new DateField("MMddyyyy"));
        result_.add(new DateField("Mddyyyy"));
        result_.add(new DateField("Mdyyyy"));
        result_.add(new DateField("dMyyyy"));
        
        // MMM and MMMM month names are read in the JVM default locale here. The block below
        // repeats these patterns with English names.
        result_.add(new DateField("dd MMM yyyy"));
        result_.add(new DateField("dd MMM yy"));
        result_.add(new DateField("dd-MMM-yyyy"));
        result_.add(new DateField("dd-MMM-yy"));
        result_.add(new DateField("dd/MMM/yyyy"));
        result_.add(new DateField("dd/MMM/yy"));
        result_.add(new DateField("dd MMMM yyyy"));
        result_.add(new DateField("dd MMMM yy"));
        
        DateField dateField = new DateField("dd MMM yyyy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        dateField = new DateField("dd MMM yy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        dateField = new DateField("dd-MMM-yyyy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        dateField = new DateField("dd-MMM-yy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        dateField = new DateField("dd MMMM yy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        dateField = new DateField("dd MMMM yy");
        dateField.setLocale(Locale.ENGLISH);
        result_.add(dateField);
        
        return result_;
    }
}
