package com.raltetix.fpm.events.jmx;

import com.raltetix.fpm.jmx.CategorizedMBean;

/**
 * MBean for category node for grouping together JMX event producers.
 */
public interface JMXEventProducerSupportMBean extends CategorizedMBean {

}
