package com.raltetix.fpm.instrumentation.instruments.application;

import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;

/**
 * MBean for the instrument that writes a log when the application domain is being opened, closed
 * and updated.
 */
public interface LogApplicationDomainInstrumentMBean extends InstrumentMBean {

}
