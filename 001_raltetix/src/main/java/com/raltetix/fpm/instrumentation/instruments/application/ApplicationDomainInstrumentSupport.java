package com.raltetix.fpm.instrumentation.instruments.application;

import com.raltetix.fpm.ApplicationDomain;
import com.raltetix.fpm.instrumentation.instruments.support.ControllableProcessInstrumentSupport;

/**
 * Base class for an {@link ApplicationDomainInstrument}
 */
public abstract class ApplicationDomainInstrumentSupport extends ControllableProcessInstrumentSupport<ApplicationDomain>
        implements ApplicationDomainInstrument {

}
