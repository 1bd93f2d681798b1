/*
 * Uses reflection on a node class to learn how it can be wired: whether it implements
 * OutputConnectable, ExceptionOutputConnectable and EventListener, which named outputs and
 * exception outputs it exposes through public no-argument getNodeConnectedToX getters, and which
 * message types its process, processException and onEvent methods accept. All of the work runs
 * once in the constructor through inspectNode, which fills the fields that the getters later
 * return. The interface classes are looked up through the node's own class loader, so the subtype
 * checks compare against the interfaces as that loader sees them. Outputs are sorted by their
 * NodeConnection order and then copied into an insertion-ordered map, so the map iterates in that
 * order.
 */
package com.raltetix.fpm.nodes.utils;

import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.admin.config.annotations.NodeConnection;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.nodes.ExceptionOutputConnectable;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.utils.beans.BeanInspector;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NodeInspector extends BeanInspector {
	private static final String ON_EVENT_METHOD_NAME = "onEvent";
    private static final String PROCESS_METHOD_NAME = "process";
    private static final String PROCESS_EXCEPTION_METHOD_NAME = "processException";
    
    /**
     * Describes one named output connection and its message type; order stays 0 unless a
     * NodeConnection annotation sets it, so all unannotated outputs share the same sort key.
     */
    public static class OutputDescriptor implements Comparable<OutputDescriptor>{
        private String name_;
        private int order_;
        private Type type_;
        
        public OutputDescriptor(String name, Type type) {
            super();
            name_ = name;
            this.type_ = type;
        }
        
        public String getName() {
            return name_;
        }
        
        public void setName(String name) {
            name_ = name;
        }
        
        public int getOrder() {
            return order_;
        }
        
        public void setOrder(int order) {
            order_ = order;
        }
        
        public Type getType() {
            return type_;
        }
        
        public void setType(Type type) {
            this.type_ = type;
        }
        
        @Override
        public int compareTo(OutputDescriptor other) {
            // Sorts ascending by order; ties compare equal, and because Collections.sort is stable
            // they keep the order that getMethods returned.
            return order_ - other.order_;
        }
    }
	
	/**
	 * Group 1 is the suffix after getNodeConnectedTo, and its first character must be an
	 * identifier character that is not lowercase: getNodeConnectedToException gives "Exception",
	 * which becomes the connection name "exception", while getNodeConnectedTo and
	 * getNodeConnectedTofoo do not match.
	 */
	private final static Pattern connectMethodPattern = Pattern.compile("getNodeConnectedTo([\\p{javaJavaIdentifierPart}&&[^\\p{javaLowerCase}]].*)");
    /**
     * LinkedHashMap keeps the sorted descriptor order; exceptionMessageTypes_ is a plain HashMap,
     * so its iteration order is not defined.
     */
    private Map<String, Type> outputMessageTypes_ = new LinkedHashMap<String, Type>();
    private Map<String, Type> exceptionMessageTypes_ = new HashMap<String, Type>();
	private boolean isOutputConnectable_;
	private boolean isExceptionOutputConnectable_;
	private boolean isEventListener_;
	private Type inputMessageType_;
	private Type exceptionInputMessageType_;
	private Type listenedEventType_;
	/**
	 * Null when the node class carries no ModelParams annotation.
	 */
	private ModelParams modelParams_;
	private List<OutputDescriptor> outputDescriptors_;
	
	public ModelParams getModelParams() {
		return modelParams_;
	}
	
	/**
	 * Constructor
	 * 
	 * @param nodeClass
	 * @param classLoader
	 * @throws ClassNotFoundException 
	 */
	public NodeInspector(Class nodeClass, ClassLoader classLoader) throws ClassNotFoundException {
        // Each constructor lets BeanInspector establish the bean class first, because inspectNode
        // reads it through getBeanClass; a ClassNotFoundException from either step aborts
        // construction.
        super(nodeClass, classLoader);
        inspectNode();
    }
	
	/**
	 * Constructor
	 * 
	 * @param nodeClass
	 * @throws ClassNotFoundException 
	 */
	public NodeInspector(Class nodeClass) throws ClassNotFoundException {
        super(nodeClass);
        inspectNode();
    }
    
    /**
     * Constructor
     * 
     * @param className
     * @param classLoader
     * @throws ClassNotFoundException 
     */
    public NodeInspector(String className, ClassLoader classLoader) throws ClassNotFoundException {
        super(className, classLoader);
        inspectNode();
    }
    
    /**
     * Constructor
     * 
     * @param className
     * @throws ClassNotFoundException 
     */
    public NodeInspector(String className) throws ClassNotFoundException {
        super(className);
        inspectNode();
    }
	
	private void inspectNode() throws ClassNotFoundException {
	    // Loads the interface by name through the node's class loader without initializing it
	    // (false), so that isAssignableFrom works even when the node was loaded by a different
	    // loader than this class.
	    Class<?> outputConnectableClass = 
	        Class.forName(OutputConnectable.class.getName(), false, getBeanClass().getClassLoader());
	    Class<?> exceptionOutputConnectableClass = 
          Class.forName(ExceptionOutputConnectable.class.getName(), false, getBeanClass().getClassLoader());
	    Class<?> eventListenerClass = 
	        Class.forName(EventListener.class.getName(), false, getBeanClass().getClassLoader());
	    isOutputConnectable_ = outputConnectableClass.isAssignableFrom(getBeanClass());
	    isExceptionOutputConnectable_ = exceptionOutputConnectableClass.isAssignableFrom(getBeanClass());
	    isEventListener_ = eventListenerClass.isAssignableFrom(getBeanClass());
	    
	    //find type of messages sent into and from this node
	    outputDescriptors_ = new LinkedList<OutputDescriptor>();
	    // getMethods covers public methods, inherited ones included, in no specified order, so
	    // when several methods write the same field the last one seen is kept.
	    for (Method method: getBeanClass().getMethods()) {
	        Matcher methodNameMatcher = connectMethodPattern.matcher(method.getName());
	        
	        if (methodNameMatcher.matches()
	            && method.getParameterTypes().length == 0
	            && Modifier.isPublic(method.getModifiers())
	            && !Modifier.isStatic(method.getModifiers())) {
	            
	            // check if its an output connectable
	            if (outputConnectableClass.isAssignableFrom(method.getReturnType())) {
	                //check if output
                    String connectionName = StringUtils.uncapitalize(methodNameMatcher.group(1));

	                // The return type must be exactly OutputConnectable; a subtype throws here and
	                // the whole inspection fails.
	                if (method.getReturnType() != outputConnectableClass) {
	                    throw new UnsupportedOperationException("Node connections must accept OutputConnectable objects only");
	                }
	            
	                Type genericReturnType = method.getGenericReturnType();
	                // Takes the first type argument of the return type, for example
	                // OutputConnectable<? super Order> yields Order.
	                Type messageType = getTypeParameter(genericReturnType);
	                OutputDescriptor descriptor = new OutputDescriptor(connectionName, messageType);
	            
	                // FIXME this won't work for sub classes implementations that override this method!!!	                
	                NodeConnection annotation = method.getAnnotation(NodeConnection.class);
	                if (annotation != null) {
	                    descriptor.setOrder(annotation.order());
	                }
	                outputDescriptors_.add(descriptor);
	            } else if (exceptionOutputConnectableClass.isAssignableFrom(method.getReturnType())) {
	                //check if exception output
                    String connectionName = StringUtils.uncapitalize(methodNameMatcher.group(1));

	                // Exception outputs follow the same exact-type rule and report the same
	                // message.
	                if (method.getReturnType() != exceptionOutputConnectableClass) {
	                    throw new UnsupportedOperationException("Node connections must accept OutputConnectable objects only");
	                }
	                
	                Type genericReturnType = method.getGenericReturnType();
	                Type messageType = getTypeParameter(genericReturnType);
	                
	                // A second getter with the same connection name overwrites the earlier entry.
	                exceptionMessageTypes_.put(connectionName, messageType);   
	            }
	            
	        } else {
	            // Bridge methods are skipped because their erased parameter type would hide the
	            // real input type; the check on isOutputConnectable_ means nodes without data
	            // outputs never record an input type.
	            if (method.getName().equals(PROCESS_METHOD_NAME) 
		            && isOutputConnectable_
		            && method.getParameterTypes().length == 1
		            && method.getReturnType() == void.class
		            && Modifier.isPublic(method.getModifiers())
		            && !method.isBridge()) {
		            
		            // A parameter declared as a type variable, such as process(T), is handed to
		            // ReflectionUtils.resolveTypeVariable to be resolved against the node class.
		            Type type = method.getGenericParameterTypes()[0];
		            if (type instanceof TypeVariable) {
		                 type = ReflectionUtils.resolveTypeVariable(getBeanClass(), (TypeVariable)type);
		            }	            
		            inputMessageType_ = type;
		        } else if (method.getName().equals(PROCESS_EXCEPTION_METHOD_NAME) 
	                    && isExceptionOutputConnectable_ 
	                    && method.getParameterTypes().length == 2
	                    && method.getReturnType() == void.class
	                    && Modifier.isPublic(method.getModifiers())) {
	                
	                // The second parameter's first type argument is the message type; a parameter
	                // that is not parameterized gives Object.
	                Type type = method.getGenericParameterTypes()[1];
	                type = getTypeParameter(type);

	                // getTypeParameter already resolves a bare type variable, so this second
	                // resolution handles a result that is still a variable.
	                if (type instanceof TypeVariable) {
	                    type = ReflectionUtils.resolveTypeVariable(getBeanClass(), (TypeVariable)type);
	                }           
	                exceptionInputMessageType_ = type;
		        } else if (method.getName().equals(ON_EVENT_METHOD_NAME) 
		                && isEventListener_
		                && method.getParameterTypes().length == 1
		                && method.getReturnType() == void.class
		                && Modifier.isPublic(method.getModifiers())) {
		            
		            Type type = method.getGenericParameterTypes()[0];
		            if (type instanceof TypeVariable) {
		                 type = ReflectionUtils.resolveTypeVariable(getBeanClass(), (TypeVariable)type);

		                 // If resolution still leaves a type variable and that variable is
		                 // declared by a supertype rather than by the node class itself, it falls
		                 // back to getTypeActualClass; a variable declared on the node class is
		                 // kept as it is.
		                 if (type instanceof TypeVariable) {
		                     TypeVariable typeVariable = (TypeVariable)type;
		                     if (!typeVariable.getGenericDeclaration().equals(getBeanClass())) {
		                         type = ReflectionUtils.getTypeActualClass(getBeanClass(), typeVariable);
		                     }
		                 }
		             }	            
		            listenedEventType_ = type;
		        } 
	        }
	    }
	    modelParams_ = (ModelParams)getBeanClass().getAnnotation(ModelParams.class);
	    // Sorting has to happen before the map is built, because the LinkedHashMap takes its order
	    // from this list.
	    Collections.sort(outputDescriptors_);
	    
	    // now that outputs are sorted a proper Map can be built
	    outputMessageTypes_.clear();
	    for (OutputDescriptor descriptor : outputDescriptors_) {
	        outputMessageTypes_.put(descriptor.getName(), descriptor.getType());
	    }
	}

	/**
	 * Returns the first type argument only. For a wildcard, the upper bound is taken first and a
	 * lower bound overrides it: "? super Foo" gives Foo and "? extends Bar" gives Bar. A raw or
	 * non-generic type gives Object.
	 */
	private Type getTypeParameter(Type genericReturnType) {
		Type messageType;
		if (genericReturnType instanceof ParameterizedType) {
		    ParameterizedType paramType = (ParameterizedType)  genericReturnType;
		    messageType = paramType.getActualTypeArguments()[0];
		    
		    if (messageType instanceof WildcardType) {
		        WildcardType wildcardType = (WildcardType) messageType;
                    if (wildcardType.getUpperBounds().length > 0) {
                        messageType = wildcardType.getUpperBounds()[0];
                    } else {
                        messageType = Object.class;
                    }
                    if (wildcardType.getLowerBounds().length > 0) {
                        messageType = wildcardType.getLowerBounds()[0];
                    }
                }
                if (messageType instanceof TypeVariable) {
                    TypeVariable typeVariable = (TypeVariable) messageType;
                    messageType = ReflectionUtils.resolveTypeVariable(getBeanClass(), typeVariable);
                }
		} else {
		    messageType = Object.class;
		}
		return messageType;
	}
	
	/**
	 * @return the outputMessageTypes
	 */
	public Map<String, Type> getOutputMessageTypes() {
		// Returns the internal map itself, so changes a caller makes also change what this
		// inspector reports.
		return outputMessageTypes_;
	}
	
	/**
     * @return the exceptionMessageTypes
     */
    public Map<String, Type> getExceptionMessageTypes() {
        return exceptionMessageTypes_;
    }

	/**
	 * @return the inputMessageType
	 */
	public Type getInputMessageType() {
		return inputMessageType_;
	}
	
	/**
	 * Turns the stored input type into a Class by resolving it against the node class through
	 * ReflectionUtils.
	 */
	public Class getInputMessageClass() {
	    return ReflectionUtils.getTypeActualClass(getBeanClass(), inputMessageType_);
	}

	/**
	 * @return the isExceptionOutputConnectable
	 */
	public boolean isExceptionOutputConnectable() {
		return isExceptionOutputConnectable_;
	}
	
	/**
     * @return the isOutputConnectable
     */
    public boolean isOutputConnectable() {
        return isOutputConnectable_;
    }

	/**
	 * @return the exceptionInputMessageType
	 */
	public Type getExceptionInputMessageType() {
		return exceptionInputMessageType_;
	}
	
	/**
	 * Resolves the processException message type to a Class the same way as the input type.
	 */
	public Class getExceptionInputMessageClass() {
        return ReflectionUtils.getTypeActualClass(getBeanClass(), exceptionInputMessageType_);
    }

	/**
	 * @return the isEventListener
	 */
	public boolean isEventListener() {
		return isEventListener_;
	}

	/**
	 * @return the listenedEventType
	 */
	public Type getListenedEventType() {
		return listenedEventType_;
	}
	
	/**
	 * Resolves the onEvent parameter type to a Class against the node class.
	 */
	public Class getListenedEventClass() {
        return ReflectionUtils.getTypeActualClass(getBeanClass(), listenedEventType_);
    }

	/**
	 * @return the outputDescriptors
	 */
	public List<OutputDescriptor> getOutputDescriptors() {
		// Returns the internal list, already sorted by order, not a copy.
		return outputDescriptors_;
	}
}
