/*
 * Exception handler that absorbs failures. processException logs the exception with the node id at
 * a configurable level and returns normally instead of rethrowing.
 */
package com.raltetix.fpm.nodes.exception;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.utils.LogLevel;

import org.apache.log4j.Logger;

@NodeBeautifier(
    description = "Ignore Exception",
    smallIcon = "../icons/exception_16.gif",
    largeIcon = "../icons/exception_32.gif",
    category = "Exceptions")
public class IgnoreExceptionNode
    extends ExceptionNodeSupport<Object> {

    private static final Logger logger =
            Logger.getLogger(IgnoreExceptionNode.class);
    /**
     * Starts at DEBUG, matching the defaultValue declared on getLogLevel. Setting it to null makes
     * processException throw NullPointerException.
     */
    private LogLevel logLevel_ = LogLevel.DEBUG;

    @Override
    public void processException(Exception exception,Object message) throws Exception {

        logger.log(logLevel_.getLog4jLevel(),
                   "Exception ignored in node " + getId(), exception);
    }

    @ConfigParam(
        description="log level", required=false, defaultValue="DEBUG")
    public LogLevel getLogLevel() {

        return logLevel_;
    }

    public void setLogLevel(LogLevel logLevel) {

        logLevel_ = logLevel;
    }
}
