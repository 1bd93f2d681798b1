/*
 * Ends a flow branch by accepting any message from an upstream node and dropping it, with no
 * output and no error.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

/**
 * A node of this class discards every message it receives.
 */
@NodeBeautifier(description = "Stopper", smallIcon = "../icons/stopper_16.gif", largeIcon = "../icons/stopper_32.gif", category = "Information Flow")
public class StopperNode extends NodeSupport implements OutputConnectable<Object> {

    /**
     * Doing nothing here ends the message's path.
     */
    public void process(Object message) throws Exception {
    }

}
