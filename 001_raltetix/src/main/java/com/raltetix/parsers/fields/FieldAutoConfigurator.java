/*
 * Narrows a set of candidate field parsers to those that accept every non-blank sample value.
 * Candidates are added first, either as the preset instances of a field class or as a given list.
 * Each checkSample call then discards candidates whose parse throws, while flags record whether
 * any non-blank or blank sample was seen. reset clears candidates and flags for reuse, and a
 * string field is the fallback.
 */
package com.raltetix.parsers.fields;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FieldAutoConfigurator {
    private List <ParserField> proposals_ = new LinkedList <ParserField> ();
    
    private boolean atLeastOneChecked_ = false;
    private boolean atLeastOneEmpty_ = false;
    
    public List <ParserField> getProposals() {
        return proposals_;
    }
    
    public ParserField getDefaultParserField() {
        return new StringField();
    }
    
    public void addProposedFieldType(Class <? extends ParserField <?>> fieldClass) throws InstantiationException, IllegalAccessException {
        // The class needs an accessible no-argument constructor; only its presets are kept, not
        // this instance.
        ParserField newInstance = fieldClass.newInstance();
        
        List <ParserField> preconfiguredInstances = newInstance.getPreconfiguredInstances();
        
        for (ParserField field: preconfiguredInstances) {
            field.setOptional(false);
        }
        
        proposals_.addAll(preconfiguredInstances);
    }
    
    public void addProposals(List <ParserField> proposals) {
        proposals_.addAll(proposals);
    }
    
    // Drops every proposal that cannot parse the sample value
    public void checkSample(String value) {
        // Blank samples are only recorded and never eliminate a candidate.
        if (value.trim().length() == 0) {      
            atLeastOneEmpty_ = true;
            return;
        }
        
        Iterator <ParserField> iterator = proposals_.iterator();
        
        while (iterator.hasNext()) {
            ParserField proposedField = iterator.next();
            try {
                proposedField.parseValue(value);
            } catch (Exception e) {
                iterator.remove();
            }
        }
        
        atLeastOneChecked_ = true;
    }

    public boolean isAtLeastOneChecked() {
        return atLeastOneChecked_;
    }

    public boolean isAtLeastOneEmpty() {
        return atLeastOneEmpty_;
    }
    
    public void reset() {
        atLeastOneChecked_ = false;
        atLeastOneEmpty_ = false;
        proposals_.clear();
    }
}
