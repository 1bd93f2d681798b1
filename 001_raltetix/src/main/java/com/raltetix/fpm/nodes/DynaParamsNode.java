package com.raltetix.fpm.nodes;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.utils.scripting.Expression;

/**
 * A node that supports dynamic configuration setters.
 *
 */
public interface DynaParamsNode {

    /**
     * Set a dynamic setter
     *
     * @param propertyName
     * @param expr
     * @throws ConfigurationException
     */
    void setDynamicParam(String propertyName, Expression<?> expr)
        throws ConfigurationException;

    /**
     * Set a dynamic setter
     *
     * @param propertyName
     * @param expr
     * @throws ConfigurationException
     */
    void setDynamicParamValues(String propertyName, Expression<?>... expr)
        throws ConfigurationException;

    /**
     * Evaluates the dynamic expressions and applies them to the node. In case
     * of errors no post-process is performed so the node could be in an
     * incoherent state.
     *
     * @param message
     * @param exceptionIn
     * @throws Exception
     */
    void evaluateDynamicParams(Object message, Exception exceptionIn)
        throws Exception;
}
