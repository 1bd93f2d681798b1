package com.raltetix.fpm.nodes.exception;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.support.NodeSupport;

/**
 * Base class for nodes that handle exceptions.
 *
 */
@NodeBeautifier(description = "Exception Node Support", category = "Exceptions")
public abstract class ExceptionNodeSupport<T>
    extends NodeSupport
    implements ExceptionOutputConnectable<T> {
}
