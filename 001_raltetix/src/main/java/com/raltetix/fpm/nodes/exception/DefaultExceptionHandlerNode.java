/*
 * Pipeline exception handler whose processException records the node id and stack trace at debug
 * level. It then propagates the same exception, so the failure still reaches whatever invoked this
 * handler.
 */
package com.raltetix.fpm.nodes.exception;

import com.raltetix.fpm.admin.config.NodeBeautifier;

import org.apache.log4j.Logger;

/**
 * Simple exception handler, it logs the exception at debug level and
 * throws it back.
 *
 */
@NodeBeautifier(
    description = "Log Exception",
    smallIcon = "../icons/exception_16.gif",
    largeIcon = "../icons/exception_32.gif",
    category = "Exceptions")
public class DefaultExceptionHandlerNode
    extends ExceptionNodeSupport<Object> {

    private static final Logger logger_ =
            Logger.getLogger(DefaultExceptionHandlerNode.class);

    @Override
    public void processException(Exception exception, Object message)
        throws Exception {

        logger_.debug("Exception caught in node '" + getId() + "'",
                      exception);
        // Rethrowing the original object keeps its type and stack trace for the caller.
        throw exception;
    }
}
