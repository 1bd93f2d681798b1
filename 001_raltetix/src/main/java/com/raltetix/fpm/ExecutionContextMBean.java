/*
 * Management interface adding only shutdown to what GenericMBean declares.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.jmx.GenericMBean;

public interface ExecutionContextMBean extends GenericMBean {
    public void shutdown();
}
