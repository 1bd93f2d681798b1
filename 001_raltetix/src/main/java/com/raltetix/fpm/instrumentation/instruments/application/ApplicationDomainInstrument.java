package com.raltetix.fpm.instrumentation.instruments.application;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.instrumentation.instruments.ControllableProcessInstrument;

/**
 *  Interface of an Instrument to be used on an {@link ApplicationDomain}
 */
public interface ApplicationDomainInstrument extends
        ControllableProcessInstrument<ApplicationDomain> {
}
