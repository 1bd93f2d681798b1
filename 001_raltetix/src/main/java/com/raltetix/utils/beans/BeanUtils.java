/*
 * Static reflection helpers for beans. They produce recursive text dumps of getter values and
 * compact strings for collections, arrays and maps, read annotation attributes by name and find
 * annotations by class name. They also deep-copy objects through serialization, get and set
 * properties by name, and detect and pair getters and setters. Property lookup follows the
 * get/is/set naming also used by BeanInspector, with "get" tried before "is". Most failures are
 * logged and turned into null or a silent no-op instead of being thrown.
 */
package com.raltetix.utils.beans;

import com.raltetix.utils.reflection.ReflectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BeanUtils {
	private static final Logger logger_ = Logger.getLogger(BeanUtils.class);
	public static final Pattern getterPattern = Pattern
			.compile("(get|is)([A-Z].*)");
	public static final Pattern setterPattern = Pattern
	.compile("(set)([A-Z].*)");
	/**
	 * An empty parameter list, used to look up no-argument getters by name.
	 */
	private static final Class[] getterParameterTypes_ = new Class[0];

	public static String printBean(Object bean) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// A maxLevel of -1, like 0, disables the depth limit, since the cut-off below applies only
		// when maxLevel is positive.
		return printBean(bean, 0, -1);
	}
	public static String printBean(Object bean, int maxDepth) throws IllegalArgumentException,
	IllegalAccessException, InvocationTargetException {
		return printBean(bean, 0, maxDepth);
	}

	public static String printBean(Object bean, int indent, int maxLevel) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		return printBean(bean, indent, maxLevel, new IdentityHashMap<Object, Object>());
	}

	/**
	 * @param ancestors the beans being printed around this one: a reference back to one of them is not followed
	 */
	private static String printBean(Object bean, int indent, int maxLevel, Map<Object, Object> ancestors) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// With maxLevel 2, beans at indent 0, 1 and 2 are printed, and one at indent 3 yields an
		// empty string.
		if (bean == null || (maxLevel > 0 && indent > maxLevel)) {
			return "";
		}
		// Collections and arrays are never added to ancestors; their elements are printed one
		// indent deeper.
		if (Collection.class.isAssignableFrom(bean.getClass())) {
			return printCollection((Collection) bean, indent, maxLevel, ancestors);
		}
		if (bean.getClass().isArray()) {
			return printArray(bean, indent, maxLevel, ancestors);
		}
		StringBuffer buffer = new StringBuffer();
		StringBuffer indentation = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			indentation.append("\t");
		}
		// The identity map treats equal but distinct objects as different. The bean is removed
		// again on exit, so only the current path blocks recursion; the same object reached
		// through a sibling is printed again.
		ancestors.put(bean, bean);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getDeclaringClass().getPackage()
					.getName().startsWith("java.lang")) {
				continue;
			}
			if (ReflectionUtils.isGetter(method)) {
				buffer.append(indentation);
				buffer
						.append(StringUtils.uncapitalize(method.getName()
								.substring(3)));
				buffer.append(" = ");
				Object value = method.invoke(bean);
				// Writes the value's own toString, then recurses into its getters one tab deeper
				// unless the value is already on the path.
				buffer.append(value);
				buffer.append(" \n ");
				if (value != null && !ancestors.containsKey(value)) {
					buffer.append(printBean(value, indent + 1, maxLevel, ancestors));
				}
			}
		}
		ancestors.remove(bean);
		return buffer.toString();
	}

	public static String printCollection(Collection collection, int indent, int maxLevel, Map<Object, Object> ancestors)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		StringBuffer buffer = new StringBuffer();
		for (Object object : collection) {
			buffer.append(printBean(object, indent + 1, maxLevel, ancestors));
			buffer.append("\n");
		}
		return buffer.toString();
	}

	public static String printArray(Object array, int indent, int maxLevel, Map<Object, Object> ancestors)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < Array.getLength(array); i++) {
			buffer.append(printBean(Array.get(array, i), indent + 1, maxLevel, ancestors));
			buffer.append("\n");
		}
		return buffer.toString();
	}

	private static final String START = "[";

	private static final String END = "]";

	private static final String SEPARATOR = ",";

	/**
	 * Produces bracketed, comma-separated output. For example, a list [a, null, b] gives "[a,,b]"
	 * and a map {x=1} gives "[x:1]". A null element or null map key writes nothing but keeps its
	 * separator.
	 */
	@SuppressWarnings("unchecked")
	public static String toStringBean(Object bean) {
		StringBuffer buffer = new StringBuffer();
		if (bean instanceof Collection) {
			buffer.append(START);
			Collection collection = (Collection) bean;
			boolean first = true;
			for (Object object : collection) {
				if (!first) {
					buffer.append(SEPARATOR);
				}
				if (object != null) {
					buffer.append(object.toString());
				}
				first = false;
			}
			buffer.append(END);
		} else if (bean.getClass().isArray()) {
			buffer.append(START);
			boolean first = true;
			for (int i = 0; i < Array.getLength(bean); i++) {
				Object object = Array.get(bean, i);
				if (!first) {
					buffer.append(SEPARATOR);
				}
				if (object != null) {
					buffer.append(object.toString());
				}
				first = false;
			}
			buffer.append(END);
		} else if (bean instanceof Map) {
			buffer.append(START);
			Map map = (Map) bean;
			boolean first = true;
			for (Object key : map.keySet()) {
				if (!first) {
					buffer.append(SEPARATOR);
				}
				if (key != null) {
					buffer.append(key);
					buffer.append(":");
					buffer.append(map.get(key));
				}
				first = false;
			}
			buffer.append(END);
		} else {
			buffer.append(bean.toString());
		}
		return buffer.toString();
	}

	@SuppressWarnings("unchecked")
	public static Object getAnnotationField(Class element,
			Annotation annotation, String field) {
		Class annClass = annotation.annotationType();
		Method[] annotationMethods = annClass.getMethods();
		for (Method method : annotationMethods) {
			try {
				if (method.getName().equals(field)) {
					Object result = method.invoke(annotation);
					// An empty-string attribute is reported as null, as is an unknown attribute
					// name or any failure while invoking it.
					if (result.equals("")) {
						return null;
					} else {
						return result;
					}
				}
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	public static Annotation findAnnotation(Class classElement,
			String annotation) {
		Annotation[] anns = classElement.getAnnotations();
		return findAnnotation(anns, annotation);
	}

	public static Annotation findAnnotation(Method method, String annotation) {
		Annotation[] anns = method.getAnnotations();
		return findAnnotation(anns, annotation);
	}

	/**
	 * Matches by fully qualified class name, so an annotation type loaded by a different class
	 * loader still matches.
	 */
	private static Annotation findAnnotation(Annotation[] anns,
			String annotation) {
		for (Annotation ann : anns) {
			Class annType = ann.annotationType();
			if (annType.getName().equals(annotation)) {
				return ann;
			}
		}
		return null;
	}

	/**
	 * Deep-copies the object by serialising it to a byte array and reading it back, so every
	 * object it reaches must be serializable. On an I/O or class-loading error it logs and returns
	 * null.
	 */
	public static <T extends Serializable> T clone(T obj) {
		T clone = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					outputStream);
			objectOutputStream.writeObject(obj);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					outputStream.toByteArray());
			ObjectInputStream objectInputStream = new ObjectInputStream(
					inputStream);
			clone = (T) objectInputStream.readObject();
		} catch (IOException exc) {
			logger_.error("An error occurred cloning object " + obj, exc);
		} catch (ClassNotFoundException exc) {
			logger_.error("An error occurred cloning object " + obj, exc);
		}
		return clone;
	}

	/**
	 * Calls the object's public clone() method reflectively; a class whose clone is not public
	 * causes NoSuchMethodException.
	 */
	public static <T extends Cloneable> T clone(T obj) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method cloneMethod = obj.getClass().getMethod("clone");
		return (T) cloneMethod.invoke(obj);
	}

	public static Object getBeanPropertyValue(Object bean, String property) {
		try {
			// For "active", it tries getActive and then isActive. Any failure is logged and null
			// is returned, so a null result does not distinguish a missing getter from a null
			// value.
			String methodName = "get" + StringUtils.capitalize(property);
			Method method = null;
			try {
				method = bean.getClass().getMethod(methodName);
			} catch (Exception e) {
				methodName = "is" + StringUtils.capitalize(property);
				method = bean.getClass().getMethod(methodName);
			}
			return method.invoke(bean);
		} catch (Exception e) {
			logger_.error("Unable to get '" + property
					+ "' property value from an instance of " + bean.getClass(),
					e);
			return null;
		}
	}

	public static void setBeanPropertyValue(Object bean, String property, Object value) {
		try {
			String methodName = "set" + StringUtils.capitalize(property);
			// The first one-argument method with the setter's name and a compatible parameter is
			// invoked. A null value fits only a non-primitive parameter. A non-null value fits if
			// the parameter's wrapper is exactly the value's class or the parameter type is
			// assignable from it. So Integer 5 fits setSize(int) but not setSize(long). If nothing
			// fits, the method returns silently.
			for (Method m : bean.getClass().getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterTypes().length == 1) {
					Class<?> type = m.getParameterTypes()[0];
					if (value == null ? !type.isPrimitive() : type.isPrimitive() && ReflectionUtils.getWrapperClass(type) == value.getClass() 
							|| type.isAssignableFrom(value.getClass())) {
						
						m.invoke(bean, value);
						return;
					}
				}
			}
		} catch (Exception e) {
			logger_.error("Unable to set '" + property
					+ "' property value from an instance of " + bean.getClass(),
					e);
		}
	}
	
	public static <T> List<T> createList(Class<T> elementsType, T... values){
		// elementsType only fixes T for the call; the list is fixed-size and backed by the varargs
		// array.
		return Arrays.asList(values);
	}
	
	public static <T> Set<T> createSet(Class<T> elementsType, T... values){
		return new HashSet<T>(Arrays.asList(values));
	}
	
	/**
	 * Splits a camel-case name into capitalised words. For example, "maxPoolSize" with false gives
	 * "Max Pool Size", and "HTTPServer" with true gives "HTTP Server", because the uppercase run
	 * stops before the capital that begins the next word. A string that does not match is returned
	 * unchanged.
	 */
	public static String reverseCamel(String string, boolean firstUppercase) {
		StringBuffer sb = new StringBuffer();
		Pattern firstPattern = null;
		if (firstUppercase) {
			firstPattern = Pattern
					.compile("(([A-Z]+(?=[A-Z][\\w\\d]))|[A-Z][a-z]+|[0-9]+)\\w*");
		} else {
			firstPattern = Pattern
					.compile("([a-z]+)\\w*");
		}
		Matcher matcher = firstPattern.matcher(string);
		if (matcher.matches()) {
			sb.append(StringUtils.capitalize(matcher.group(1)));
			Pattern pattern = Pattern
					.compile("(([A-Z]+(?=[A-Z][\\w\\d]))|[A-Z][a-z]+|[0-9]+)\\w*");
			String name = string.substring(matcher.end(1));
			// Each pass consumes one leading capitalised word, uppercase run or digit group. The
			// loop stops when the remainder no longer starts with one, so a leftover such as "_x"
			// in "max_x" is dropped.
			while ((matcher = pattern.matcher(name)).matches()) {
				sb.append(" " + StringUtils.capitalize(matcher.group(1)));
				name = name.substring(matcher.end(1));
			}
			return sb.toString();
		} else {
			return string;
		}
	}
	
	/**
	 * Requires no parameters, public non-static access, a non-void return and a get/is name, e.g.
	 * public boolean isOpen().
	 */
	public static boolean isGetter(Method method){
		if(method.getParameterTypes().length != 0){
			return false;
		}
		if(!Modifier.isPublic(method.getModifiers()) 
				|| Modifier.isStatic(method.getModifiers())){
			return false;
		}
		if(method.getReturnType() == Void.TYPE){
			return false;
		}
		return getterPattern.matcher(method.getName()).matches();
		
	}
	public static boolean isSetter(Method method){
		if(method.getParameterTypes().length != 1){
			return false;
		}
		if(!Modifier.isPublic(method.getModifiers()) 
				|| Modifier.isStatic(method.getModifiers())){
			return false;
		}
		if(method.getReturnType() != Void.TYPE){
			return false;
		}
		return setterPattern.matcher(method.getName()).matches();
		
	}
	/**
	 * @param method the getter or setter
	 * @return setter if method passed is a getter, getter if method is a setter
	 * null if method is neither getter nor setter (or normal accessor / mutator has not been found)
	 */
	public static Method getCoupledAccessor(Method method){
		if(isSetter(method)){
			// The property name keeps its capital, e.g. "setMaxSize" gives "MaxSize", which
			// getGetterMethod capitalises again without change.
			String propertyName = method.getName().substring("set".length());
			Method getter = getGetterMethod(method.getDeclaringClass(), propertyName);
			
			return getter;
		}else if(isGetter(method)){
			
			String propertyName;
			if(method.getName().startsWith("get")){
				propertyName = method.getName().substring("get".length());
			}else{
				propertyName = method.getName().substring("is".length());
			}
			Method setter = null;
			try{
				// The setter must take exactly the getter's return type; if it is not found, the
				// result is null.
				setter = method.getDeclaringClass().getMethod("set"+ propertyName, 
					method.getReturnType());
			}catch(Exception e){
				// Cannot find setter
			}
			return setter;
			
		}else{
			// Method is neither a getter nor a setter
			return null;
		}
		
	}
	/**
	 * Tries a public no-argument "get" method, then "is", and returns null if neither exists.
	 */
	public static Method getGetterMethod(Class beanType, String propertyName){
		Method getter = null;
		try {
			getter = beanType.getMethod("get" + StringUtils.capitalize(propertyName),
					getterParameterTypes_);
		} catch (Exception e) {
			try {
				getter = beanType.getMethod("is" + StringUtils.capitalize(propertyName),
						getterParameterTypes_);
			} catch (Exception e1) {
				// No getter found
			}
		}
		return getter;
	}
}
