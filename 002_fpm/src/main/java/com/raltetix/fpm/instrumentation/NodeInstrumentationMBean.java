package com.raltetix.fpm.instrumentation;

/**
 * Instrumentation object associated to a node instance.
 */
public interface NodeInstrumentationMBean extends InstrumentationMBean {

}
