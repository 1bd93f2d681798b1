/*
 * Checks how MBeanManager builds object names. A CategorizedMBean with no parent gets the context
 * name as the JMX domain plus a category key and a type key. One with a parent appends its own
 * pair to the parent's keys, with repeated keys given a number. The helper mbean makes anonymous
 * beans whose category is always "Nodes" shown as "All nodes".
 */
package com.raltetix.fpm.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class MBeanManagerTest
{
	private static CategorizedMBean mbean(ObjectName parent, String type, String id)
	{
		return new CategorizedMBean()
		{
			public ObjectName getParentObjectName()
			{
				return parent;
			}

			public String getId()
			{
				return id;
			}

			public String getTypeName()
			{
				return type;
			}

			public String getCategoryName()
			{
				return "Nodes";
			}

			public String getCategoryDisplayName()
			{
				return "All nodes";
			}
		};
	}

	@Test
	void objectNameStartsFromTheContextOrTheParentAndKeepsRepeatedKeysApart() throws Exception
	{
		MBeanManager manager = MBeanManager.getInstance();
		manager.createContext("ctx");
		ObjectName top = manager.createObjectName(mbean(null, "Node", "a"));
		assertEquals(new ObjectName("ctx:Nodes=All nodes,Node=a"), top);
		ObjectName child = manager.createObjectName(mbean(top, "Node", "b"));
		// Worked example: the child's keys Nodes and Node already occur in the parent's name, so
		// they become Nodes1 and Node1.
		assertEquals(new ObjectName("ctx:Nodes=All nodes,Node=a,Nodes1=All nodes,Node1=b"), child);
		// A separate bean object with the same parent, type and id maps to the same name.
		assertEquals(child, manager.getObjectNameForMBean(mbean(top, "Node", "b")));
	}
}
