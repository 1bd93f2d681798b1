/*
 * Console tool that reflects over a node class with NodeInspector and prints which connection
 * roles it supports, the message, exception and event types for each, and the named outputs and
 * exception exits. main runs it on one fixed node class; the String overload loads a class by name
 * without initialising it.
 */
package com.raltetix.fpm.nodes.utils;

import com.raltetix.fpm.nodes.Node;
import com.raltetix.fpm.nodes.input.FixedFileReaderInputNode;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class TestNodeInspection {

	public static void main(String[] args) {
		test(FixedFileReaderInputNode.class);
	}
	
	public static void test(String className, ClassLoader classLoader) throws ClassNotFoundException {
		test (Class.forName(className, false, classLoader));
	}
	
	public static void test(Class nodeClass) {
		try {

		    // Node is looked up through the inspected class's own loader, so a class from a
		    // separate loader is compared against the Node type that loader sees; classes that
		    // aren't nodes are skipped silently.
		    Class<?> basicNodeClass = 
			  Class.forName(Node.class.getName(), false, nodeClass.getClassLoader());			
		    if (!basicNodeClass.isAssignableFrom(nodeClass)) {
				return;
			}
			 
			NodeInspector inspector = new NodeInspector(nodeClass);
			System.out.println ("\n-------------------------------------------------------");
			System.out.println("Node type: " + inspector.getBeanClass());
			
			System.out.println("\noutput connectable: " + inspector.isOutputConnectable());
			if (inspector.isOutputConnectable()) {
				System.out.println("input message type: " + getTypeAsString(inspector.getInputMessageType()));
			}
			
			System.out.println("\nexception connectable: " + inspector.isExceptionOutputConnectable());
			if (inspector.isExceptionOutputConnectable()) {
				System.out.println("exception message type: " + getTypeAsString(inspector.getExceptionInputMessageType()));
			}
			
			System.out.println("\nevent listener: " + inspector.isEventListener());
			if (inspector.isEventListener()) {
				System.out.println("event type: " + getTypeAsString(inspector.getListenedEventType()));
			}
			
			System.out.println("\nOutputs");
			for (Map.Entry<String, Type> entry : inspector.getOutputMessageTypes().entrySet()) {
				Type type = entry.getValue();
				String value = getTypeAsString(type);
				
				System.out.println(entry.getKey() + " --> " + value);
			}
			
			System.out.println("\nExceptions");
			for (Map.Entry<String, Type> entry : inspector.getExceptionMessageTypes().entrySet()) {
			    Type type = entry.getValue();
                String value = getTypeAsString(type);
                
				System.out.println(entry.getKey() + " --> " + value);
			}
			System.out.println("-------------------------------------------------------\n");			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Classes print as canonical names and type variables as their bounds array, e.g. an unbounded
	 * T has bounds [Object.class] and prints as {class java.lang.Object}; any other Type, such as
	 * a parameterized one, uses its own toString.
	 */
	private static String getTypeAsString(Type type) {
		String value;
		if (type instanceof Class) {
			Class classType = (Class)type;
			value = classType.getCanonicalName();
		} else if (type instanceof TypeVariable) {
			value = ArrayUtils.toString(((TypeVariable) type).getBounds());
		} else {
			value = type.toString();
		}
		return value;
	}
}
