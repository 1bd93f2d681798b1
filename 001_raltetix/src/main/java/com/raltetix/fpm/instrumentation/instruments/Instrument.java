package com.raltetix.fpm.instrumentation.instruments;

import com.raltetix.fpm.instrumentation.Instrumentation;
import com.raltetix.fpm.instrumentation.exceptions.IncompatibleInstrumentedObject;

import java.io.Serializable;

import javax.management.NotificationBroadcaster;

/**
 *  Interface to implement for Intrumentation purposes.
 *  To make an instrument controllable, the MBean version
 *  of this interface, {@link InstrumentMBean} needs to follow
 *  the JMX specifications. Se any Instrument implementation
 *  in this framework for more help
 *
 * @param <T> Type of the instrumented object
 */
public interface Instrument<T> extends Serializable, InstrumentMBean,
        NotificationBroadcaster {

    /** Gets the {@link Instrumentation} associated to this Instrument */
    public Instrumentation getOwnerInstrumentation();

    /** Sets the name of this Instrument */
    public void setInstrumentName(String name);

    /** Gets the name of this Instrument */
    public String getInstrumentName();

    /** Gets the instrumented object */
    public T getInstrumentedObject();

    /** Sets the instrumented object */
    public void setInstrumentedObject(T instrumentedObject);

    /**
     * Sets the {@link Instrumentation} owning this Instrument,
     * or removes the association if <i>null</i>
     * @param ownerInstrumentation
     */
    public void setOwnerInstrumentation(Instrumentation ownerInstrumentation);

    /**
     * Callback method invoked by Instrumentation to notify the installation
     * of this instrument on an instrumented object.
     * @param instrumentedObject Object to install this instrument in
     * @param ownerInstrumentation Instrumentation owning this instrument.
     * @throws IncompatibleInstrumentedObject
     */
    public void install (
            T instrumentedObject,
            Instrumentation ownerInstrumentation) throws IncompatibleInstrumentedObject;

    /** Restores this instrument on an instrumented object */
    public void restore(
            T instrumentedObject,
            Instrumentation ownerInstrumentation) throws IncompatibleInstrumentedObject;

    /** Uninstall the instrument from the instrumented object */
    public void uninstall();

    /** Enables (or disable) the Instrument.
     * Disabling the Instrument will have the effect of making its
     * instrumentation effect to be ignored, until it is re-enabled.
     */
    public void setEnabled(boolean enabled);

    /** Gets the type of objects this Instrument applies to */
    public Class<?> appliesTo();

}
