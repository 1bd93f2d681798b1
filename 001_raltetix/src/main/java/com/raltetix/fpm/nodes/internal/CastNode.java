/*
 * Passes each message on unchanged, retyped to the output type; erasure makes the cast unchecked,
 * so a wrong type only fails downstream where the value is used.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

@NodeBeautifier(description = "Cast Node",
        category = "Information Flow",
        smallIcon = "../icons/certificate_16.gif",
        largeIcon = "../icons/certificate_32.gif")
public class CastNode<T> extends SingleExitInternalNodeSupport<Object, T> {

    @Override
    @SuppressWarnings("unchecked")
    protected T perform(Object message)
            throws Exception {
        return (T) message;
    }
}
