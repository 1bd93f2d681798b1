/*
 * Accumulates incoming messages into a list over a business process and emits the whole list
 * downstream when a message arrives with the terminate flag set. Two dynamic flags, read on every
 * message, decide whether that message joins the batch and whether the batch is flushed. The list
 * is emptied at each process start.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.InternalNodeSupport;

import java.util.LinkedList;
import java.util.List;

@NodeBeautifier(description="Collector",
                category = "Information Flow",
                largeIcon="../icons/collector_32.gif",
                smallIcon="../icons/collector_16.gif")
public class Collector<T> extends InternalNodeSupport<T> {
    
    private OutputConnectable<? super List<T>> nodeOut_;
    private boolean terminate_;
    private boolean excludeElement_;
    private List<T> outMessage_;
    
    public Collector () {
        outMessage_ = new LinkedList<T>();
    }

    @Override
    public void onBusinessProcessStart() throws Exception {
        outMessage_.clear();
    }

    public OutputConnectable<? super List<T>> getNodeConnectedToOut() {
        return nodeOut_;
    }
 
    public void connectNodeToOut(OutputConnectable<? super List<T>> out) {
        nodeOut_ = out;
    }

    @Override
    protected void processMessage(T message) throws Exception {
    	try {
    		// A terminating message that is excluded flushes the batch without itself being added
    		// to it.
    		if (!isExcludeElement()) {
    			outMessage_.add(message);
    		}
    		
    		if (isTerminate()) {
    			getNodeConnectedToOut().process(outMessage_);
                // A fresh list replaces the one handed downstream, so the clear in the finally
                // block cannot empty the list the next node received.
                outMessage_ = new LinkedList<T>();
    		}
    		
        } finally {
            // If the downstream call throws, the list was not replaced, so this discards the
            // failed batch before the exception propagates.
            if (isTerminate()) {            	
                outMessage_.clear();
            }
        }
    }

    @ConfigParam (dynamic = true)
    public boolean isTerminate() {
        return terminate_;
    }

    public void setTerminate(boolean terminate) {
        this.terminate_ = terminate;
    }

	@ConfigParam (dynamic = true, required = false, defaultValue = "false")
	public boolean isExcludeElement() {
		return excludeElement_;
	}

	public void setExcludeElement(boolean filter) {
		this.excludeElement_ = filter;
	}
}
