/*
 * Maps text to a constant of the configured enum class, matching the exact constant name through
 * Enum.valueOf. No preconfigured instances are offered.
 */
package com.raltetix.parsers.fields;

import com.raltetix.fpm.admin.config.annotations.ClassShortName;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;

import java.util.Collections;
import java.util.List;

@ClassShortName("Enum")
public abstract class EnumField <T extends Enum <T>> extends ParserField <T> {
    private Class <T> enumClass_;
    
    public EnumField() {
        
    }
    
    public EnumField(Class <T> enumClass) {
        enumClass_ = enumClass;
    }

    @Override
    public T parse(String value) {
        // Enum.valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name
        // and NullPointerException if the class or value is null, never ParseException.
        return Enum.valueOf(enumClass_, value);
    }
    
    @ConfigParam(required=true)
    public Class <T> getEnumClass() {
        return enumClass_;
    }

    public void setEnumClass(Class <T> enumClass) {
        enumClass_ = enumClass;
    }

    @Override
    public List<ParserField<T>> getPreconfiguredInstances() {
        return Collections.emptyList();
    }
}
