/*
 * Output node that renders each incoming message as a bean tree via BeanUtils.printBean and writes
 * it to standard out, with the tree depth set through the maxDepth property.
 */
package com.raltetix.fpm.nodes.output;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.OutputNodeSupport;
import com.raltetix.utils.beans.BeanUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * Prints the content of a bean on the system out stream.
 */
@NodeBeautifier(description = "Print Bean", category = "Text")
public class PrintBeanOutputNode extends OutputNodeSupport<Object> {
    /**
     * Defaults to -1, matching the ConfigParam default, and is passed unchanged to printBean.
     */
    private int maxDepth_ = -1;

    public void process(Object message) {
        try {
            System.out.println(BeanUtils.printBean(message, maxDepth_));
        } catch (IllegalArgumentException exc) {
            exc.printStackTrace();
        } catch (IllegalAccessException exc) {
            exc.printStackTrace();
        } catch (InvocationTargetException exc) {
            exc.printStackTrace();
        }
    }

    @ConfigParam(required = false, defaultValue = "-1", description = "max depth of the printed tree")
    public int getMaxDepth() {
        return maxDepth_;
    }

    public void setMaxDepth(int maxDepth) {
        maxDepth_ = maxDepth;
    }

}
