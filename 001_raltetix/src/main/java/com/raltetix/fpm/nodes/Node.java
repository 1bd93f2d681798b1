package com.raltetix.fpm.nodes;

import com.raltetix.fpm.BusinessProcess;

public interface Node {

    /** Sets the id of the node. The id is the name of the node */
    void setId(final String id);

    /** Returns the id of the node. */
    String getId();

    /**
     * Sets the note of the node. The note represent descriptive information
     * about the node.
     */
    void setNotes(final String note);

    /** Returns the note of the node. */
    String getNotes();

    /**
     * Call to initialize the node.
     */
    void init() throws Exception;

    /**
     * Call when the process actually starts. This is the place to bind the
     * node to resources.
     */
    void onBusinessProcessStart() throws Exception;

    /**
     * Get the business process this node belongs to.
     */
    BusinessProcess getBusinessProcess();

    /**
     * Set the business process this node belongs to.
     */
    void setBusinessProcess(BusinessProcess process);
}
