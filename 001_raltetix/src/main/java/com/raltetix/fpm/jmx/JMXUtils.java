/*
 * Builds StandardMBean wrappers for GenericMBean objects by finding their management interface
 * through reflection, and derives ObjectName key names that do not clash with keys already
 * present.
 */
package com.raltetix.fpm.jmx;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class JMXUtils {
	
	public static StandardMBean createStandardMBean(GenericMBean mbean) throws NotCompliantMBeanException {

	    Class mBeanInterface = searchMBeanInterface(mbean.getClass());
	    
	    // Thrown when no interface ending in "MBean" is found anywhere in the class's hierarchy.
	    if (mBeanInterface == null) {
	      throw new NotCompliantMBeanException("object of class " + mbean.getClass() + " is not a valid MBean");
	    }
	    
	    return new GenericMBeanWrapper(mbean, mBeanInterface);
	}
	
	private static Class searchMBeanInterface(Class objectClass) {

	    // Null ends the recursion above the top of a class chain and for interfaces, whose
	    // superclass is null.
	    if (objectClass == null) return null;

	    Class mBeanInterface = null;
	    Class[] interfaces = objectClass.getInterfaces();
	    for (Class interf : interfaces) {
	      // An exact "<ClassName>MBean" match wins at once; otherwise the last interface whose
	      // name ends in MBean is kept.
	      if (interf.getCanonicalName().equals(objectClass.getCanonicalName() + "MBean")) {
	        mBeanInterface = interf;
	        break;
	      } else if (interf.getName().endsWith("MBean")) {
	        mBeanInterface = interf;
	        // keep searching for exact match
	      }
	    }
	    if (mBeanInterface == null) {
	      // Reached only when no direct interface qualifies: the superclass chain is searched
	      // first, then each implemented interface's super-interfaces in declaration order.
	      mBeanInterface = searchMBeanInterface(objectClass.getSuperclass());
	      for (int i = 0; i < interfaces.length && mBeanInterface == null; i++) {
	        mBeanInterface = searchMBeanInterface(interfaces[i]);
	      }
	    }
	    return mBeanInterface;
	}
	
	public static String getSafePropertyNameForObjectName(ObjectName objectName, String propertyName) {
	  if (objectName!=null) {
	    int counter = 1; 
	    String safePropertyName = propertyName;
	    // Appends a rising counter until the key is free: with "type" and "type1" taken, "type"
	    // yields "type2". A null objectName returns the name unchanged.
	    while (objectName.getKeyProperty(safePropertyName) != null ) {
	      safePropertyName = propertyName + counter++;
	    }
	    return safePropertyName;
	  } else 
	  return propertyName;
	}

}
