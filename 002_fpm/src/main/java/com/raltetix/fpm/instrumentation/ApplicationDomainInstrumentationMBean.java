package com.raltetix.fpm.instrumentation;

/**
 * Instrumentation object associated to an application domain (workspace).
 */
public interface ApplicationDomainInstrumentationMBean extends InstrumentationMBean {

}
