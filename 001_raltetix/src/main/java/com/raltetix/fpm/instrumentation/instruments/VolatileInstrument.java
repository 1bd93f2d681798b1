package com.raltetix.fpm.instrumentation.instruments;

/**
 *  Special tagging interface to denote that an Instrument
 *  is volatile, and should therefore not be stored in any serialization
 *  method nor recovered when instruments are restored
 */
public interface VolatileInstrument {
}
