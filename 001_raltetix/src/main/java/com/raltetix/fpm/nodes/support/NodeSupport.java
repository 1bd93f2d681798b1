/*
 * Common state and no-op lifecycle hooks shared by the node base classes here: an id, free-text
 * notes and the owning BusinessProcess, each held in a plain field with a getter and setter.
 */
package com.raltetix.fpm.nodes.support;

import com.raltetix.fpm.BusinessProcess;
import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.Node;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@NodeBeautifier(description = "Node Template", category = "Base", smallIcon = "../icons/default_node_16.gif", largeIcon = "../icons/default_node_32.gif")
public abstract class NodeSupport implements Node{
    private String id_;
    private String notes_;
    private BusinessProcess businessProcess_;
    
    public BusinessProcess getBusinessProcess() {
        return businessProcess_;
    }

    public void setBusinessProcess(BusinessProcess businessProcess) {
        businessProcess_ = businessProcess;
    }

    /**
     * Empty by default; subclasses override it to do setup and may throw to signal failure.
     */
    @Override
    public void init() throws Exception {        
    }

    /**
     * No-op hook that subclasses override to act when the owning business process starts.
     */
    @Override
    public void onBusinessProcessStart() throws Exception {

    }

    public String getId() {
        return id_;
    }

    public void setId(String id) {
        this.id_ = id;
    }
    
    /**
     * Uses the commons-lang simple style, which prints only the values of id and business process,
     * without field names; notes are left out.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
            .append("id_", id_)
            .append("businessProcess_", businessProcess_)
            .toString();
    }
    
    @ConfigParam(description = "Notes", required = false, group = "ID")
    public String getNotes() {
        return notes_;
    }
    
    public void setNotes(String notes) {
        this.notes_ = notes;
    }
}
