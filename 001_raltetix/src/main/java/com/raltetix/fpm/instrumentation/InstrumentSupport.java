/*
 * Base class for instruments that are also JMX notification broadcasters: it stores the instrument
 * name, target object, enabled flag and owning instrumentation, and gives install and uninstall
 * hooks that do nothing by default. Equality depends on name, target and enabled flag, while
 * hashing uses only name and target. Outgoing notifications whose source is not an ObjectName get
 * this instrument's registered name as their source.
 */
package com.raltetix.fpm.instrumentation;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.instrumentation.exceptions.IncompatibleInstrumentedObject;
import com.raltetix.fpm.instrumentation.instruments.Instrument;
import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;
import com.raltetix.fpm.jmx.MBeanManager;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class InstrumentSupport<T> extends NotificationBroadcasterSupport implements
		Instrument<T>, InstrumentMBean
{

	private String instrumentName_;
	private T instrumentedObject_;
	private boolean enabled_ = true;
	private Instrumentation owner_;

	public T getInstrumentedObject()
	{
		return instrumentedObject_;
	}

	public void setInstrumentedObject(T instrumentedObject)
	{
		instrumentedObject_ = instrumentedObject;
	}

	/**
	 * The default does nothing and never throws; subclasses that must attach to the object
	 * override it.
	 */
	public void install(T instrumentedObject, Instrumentation owner)
			throws IncompatibleInstrumentedObject
	{

	}

	/**
	 * Restoring calls install, so a subclass that overrides install gets the same behavior on
	 * restore.
	 */
	public void restore(T instrumentedObject, Instrumentation owner)
			throws IncompatibleInstrumentedObject
	{
		install(instrumentedObject, owner);
	}

	/**
	 * Delegates removal to the owner, so setOwnerInstrumentation must be called first; otherwise
	 * owner_ is null and this throws NullPointerException.
	 */
	public void uninstallInstrument()
	{
		owner_.removeInstrument(this);
	}

	public void uninstall()
	{
	}

	public String getInstrumentName()
	{
		return instrumentName_;
	}

	public void setInstrumentName(String instrumentName)
	{
		instrumentName_ = instrumentName;
	}

	public abstract Class<?> appliesTo();

	@ConfigParam
	public boolean isEnabled()
	{
		return enabled_;
	}

	@ConfigParam
	public void setEnabled(boolean enabled)
	{
		enabled_ = enabled;
	}

	public Instrumentation getOwnerInstrumentation()
	{
		return owner_;
	}

	public void setOwnerInstrumentation(Instrumentation instrumentation)
	{
		owner_ = instrumentation;
	}

	/**
	 * Derives the parent name from the owning instrumentation, not from the instrumented object.
	 */
	public ObjectName getParentObjectName()
	{
		return MBeanManager.getInstance().createObjectName(owner_);
	}

	public String getId()
	{
		return getInstrumentName();
	}

	public String getTypeName()
	{
		return "Instrument";
	}

	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		// Any two InstrumentSupport subclasses compare equal when their name, target and enabled
		// flag match.
		if (!(other instanceof InstrumentSupport))
		{
			return false;
		}
		InstrumentSupport castOther = (InstrumentSupport) other;
		return new EqualsBuilder().append(instrumentName_, castOther.instrumentName_).append(
				instrumentedObject_, castOther.instrumentedObject_).append(enabled_,
				castOther.enabled_).isEquals();
	}

	public int hashCode()
	{
		// Leaves out enabled_, which equals does compare; objects that are equal still share name
		// and target and so get the same hash, which keeps the equals and hashCode contract.
		return new HashCodeBuilder().append(instrumentName_).append(instrumentedObject_)
				.toHashCode();
	}

	public String toString()
	{
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(
				"instrumentName_", instrumentName_).append("enabled_", enabled_).toString();
	}

	/**
	 * A source that is already an ObjectName is kept; any other source is replaced with this
	 * instrument's registered name before the notification is broadcast.
	 */
	public void sendNotification(Notification notification)
	{
		if (!(notification.getSource() instanceof ObjectName))
		{
			notification.setSource(MBeanManager.getInstance().getObjectNameForMBean(this));
		}
		super.sendNotification(notification);
	}

}
