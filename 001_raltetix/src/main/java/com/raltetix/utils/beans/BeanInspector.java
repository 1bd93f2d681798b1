/*
 * Scans a bean class once, at construction, and builds a name-sorted map of property descriptors
 * from its public instance getters, or from its setters if the constructor is told to. The
 * constructor picks the name pattern, loads the ConfigParam annotation type through the given
 * class loader, and then calls inspectBean. inspectBean fills beanProperties_ and the required and
 * dynamic name sets from the annotation's attributes. Each PropertyDescriptor is an inner-class
 * instance, so its type queries resolve generic types against the enclosing inspector's bean
 * class. Changing inspectAnnotatedMethodsOnly after construction does not rescan the class.
 */
package com.raltetix.utils.beans;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.resources.Resource;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BeanInspector {
	/**
	 * Holds one property's metadata. Descriptors are ordered only by name; type_ keeps the generic
	 * Type, and the Class-returning methods derive a class from it on each call.
	 */
	public class PropertyDescriptor implements Comparable<PropertyDescriptor>{
		private String name_;
		private String displayName_;
		private String description_;
		private Type type_;
		private boolean required_;
		private String defaultValue_;
		private String group_;
		private boolean readOnly_;
		private boolean isDynamic_;
		private String getterPrefix_;
		public String getDescription() {
			return description_;
		}
		public void setDescription(String description) {
			this.description_ = description;
		}
		public String getDisplayName() {
			return displayName_;
		}
		public void setDisplayName(String displayName) {
			this.displayName_ = displayName;
		}
		public String getName() {
			return name_;
		}
		public void setName(String name) {
			this.name_ = name;
		}
		public boolean isRequired() {
			return required_;
		}
		public void setRequired(boolean required) {
			this.required_ = required;
		}
		public Class<?> getType() {
			// Turns the stored generic type into a Class through ReflectionUtils, passing the
			// enclosing inspector's bean class as context.
			return ReflectionUtils.getTypeActualClass(getBeanClass(), type_);
		}
		public void setType(Type type) {
			this.type_ = type;
		}
		public Type getGenericType() {
			return type_;
		}
		public String getDefaultValue() {
			return defaultValue_;
		}
		public void setDefaultValue(String defaultValue) {
			this.defaultValue_ = defaultValue;
		}
		public String getGroup() {
			return group_;
		}
		public void setGroup(String group) {
			this.group_ = group;
		}
		public boolean isReadOnly() {
			return readOnly_;
		}
		public void setReadOnly(boolean readOnly) {
			this.readOnly_ = readOnly;
		}
		public boolean isCollection(){
			return Collection.class.isAssignableFrom(getType());
		}
		public boolean isArray(){
			return getType().isArray();
		}
		public Type[] getParameterTypes(){
			// Only a parameterized type has arguments: List<String> yields [String], while a raw
			// List or a plain class yields an empty array.
			if(type_ instanceof ParameterizedType){
				ParameterizedType parameterizedType = (ParameterizedType)type_;
				return parameterizedType.getActualTypeArguments();
			}else{
				return new Type[0];
			}
		}
		public boolean isResource(){
			return Resource.class.isAssignableFrom(getType());
		}
		public Class<?> getResourceType(){
			// Resolves Resource's first type parameter against this property's generic type, then
			// turns the result into a class in the bean's context.
			Type resourceType = ReflectionUtils.resolveTypeVariable(type_, Resource.class.getTypeParameters()[0]);
			return ReflectionUtils.getTypeActualClass(getBeanClass(), resourceType);
		}
		/**
		 * @return true if a parameter's value may change during runtime
		 */
		public boolean isDynamic() {
			return isDynamic_;
		}
		public void setDynamic(boolean isDynamic) {
			this.isDynamic_ = isDynamic;
		}
		public PropertyDescriptor getElementDescriptor(){
			// A descriptor for an element exists only for collection and array properties; every
			// other property returns null.
			if(!isCollection() && !isArray()){
				return null;
			}
			PropertyDescriptor elementDescriptor = new PropertyDescriptor();
			elementDescriptor.setDynamic(isDynamic());
			elementDescriptor.setGroup(getGroup());
			// The element copies the container's group and dynamic flag, and its name gets a
			// suffix, e.g. "servers" becomes "servers <element>". It is always writable and never
			// required.
			elementDescriptor.setName(getName() + " <element>");
			elementDescriptor.setReadOnly(false);
			Type elementType;
			if(isCollection()){
				// A collection's element type comes from resolving Collection's type parameter
				// against the generic type; an array's comes from its component class.
				elementType = ReflectionUtils.resolveTypeVariable(type_, Collection.class.getTypeParameters()[0]);
			}else{
				elementType = getType().getComponentType();
			}
			elementDescriptor.setType(elementType);
			elementDescriptor.setRequired(false);
			return elementDescriptor;
		}
		
		public String getGetterPrefix() {
			return getterPrefix_;
		}
		public void setGetterPrefix(String getterPrefix) {
			this.getterPrefix_ = getterPrefix;
		}
		public int compareTo(PropertyDescriptor o) {
			return getName().compareTo(o.getName());
		}
	}
	private static final Logger logger_ = Logger.getLogger(BeanInspector.class);
	/**
	 * Group 1 captures the prefix, and group 2 captures the rest, which must start with an
	 * uppercase letter.
	 */
	private static final Pattern getterPattern = Pattern
			.compile("(get|is)([A-Z].*)");
	private static final Pattern setterPattern = Pattern
	.compile("(set)([A-Z].*)");
	/**
	 * Holds one of the two static patterns, so identity comparison (==) tells getter mode from
	 * setter mode.
	 */
	private final Pattern methodPattern_;
	private Class<?> beanClass_;
	private boolean inspectAnnotatedMethodsOnly_;
	private Set<String> requiredParams_ = new HashSet<String>();
	private Set<String> dynamicParams_ = new HashSet<String>();
	/**
	 * A TreeMap, so the map iterates in alphabetical order of property name.
	 */
	private Map<String, PropertyDescriptor> beanProperties_ = new TreeMap<String, PropertyDescriptor>();
	private Class<ConfigParam> configParamAnnotationClass_;

	@SuppressWarnings("unchecked")
	public BeanInspector(Class beanClass, ClassLoader classLoader,
			boolean inspectAnnotatedMethodsOnly, boolean inspectGetters) {
		try {
			// Looks up ConfigParam by name through the bean's class loader without initialising
			// it; if that fails, the error is logged and the locally loaded class is used.
			configParamAnnotationClass_ = (Class<ConfigParam>) Class.forName(
					ConfigParam.class.getName(), false, classLoader);
		} catch (ClassNotFoundException e) {
			logger_.error("Unable to find class ConfigParam", e);
			configParamAnnotationClass_ = ConfigParam.class;
		}
		beanClass_ = beanClass;
		inspectAnnotatedMethodsOnly_ = inspectAnnotatedMethodsOnly;
		if (inspectGetters) {
			methodPattern_ = getterPattern;
		} else {
			methodPattern_ = setterPattern;
		}
		// Must run last, because inspectBean reads the pattern and flags assigned above.
		inspectBean();
	}

	public BeanInspector(Class<?> beanClass, ClassLoader classLoader) {
		this(beanClass, classLoader, true, true);
	}

	public BeanInspector(Class<?> beanClass) {
		this(beanClass, beanClass.getClassLoader());
	}

	public BeanInspector(String className) throws ClassNotFoundException {
		this(Class.forName(className));
	}

	public BeanInspector(String className, ClassLoader classLoader)
			throws ClassNotFoundException {
		// Passing false loads the class without running its static initialisers.
		this(Class.forName(className, false, classLoader));
	}

	public Object getBeanPropertyValue(Object bean,
			PropertyDescriptor descriptor) {
		return BeanUtils.getBeanPropertyValue(bean, descriptor.getName());
	}

	private Matcher getMethodMatcher(Method method) {
		Matcher matcher = methodPattern_.matcher(method.getName());
		// A method qualifies only if it is public and non-static and its name matches. A setter
		// also needs exactly one parameter and a void return; a getter needs no parameters and a
		// non-void return.
		if (Modifier.isPublic(method.getModifiers())
				&& !Modifier.isStatic(method.getModifiers())
				&& matcher.matches()) {
			if (methodPattern_ == setterPattern) {
				if (method.getParameterTypes().length == 1
						&& method.getReturnType() == Void.TYPE) {
					return matcher;
				}
			} else {
				if (method.getParameterTypes().length == 0
						&& method.getReturnType() != Void.TYPE) {
					return matcher;
				}
			}
		}
		return null;
	}

	private void inspectBean() {
		requiredParams_ = new HashSet<String>();
		for (Method method : beanClass_.getMethods()) {
			Matcher matcher = getMethodMatcher(method);
			// Skips methods declared by java.lang classes, for example Object.getClass, which
			// would otherwise surface as a "class" property.
			if(method.getDeclaringClass().getName().startsWith("java.lang.")){
				continue;
			}
			if(matcher==null){
				continue;
			}
			// Derives the property name from group 2, e.g. "getMaxSize" gives "maxSize". Only the
			// first letter is lowered, so "isURL" gives "uRL".
			String name = StringUtils.uncapitalize(matcher.group(2));
			Annotation annot = BeanUtils.findAnnotation(method,
					configParamAnnotationClass_.getName());
			if ((annot != null || !inspectAnnotatedMethodsOnly_)
					&& !beanProperties_.containsKey(name)) {
				PropertyDescriptor descriptor = new PropertyDescriptor();
				descriptor.setName(name);
				descriptor.setGetterPrefix(matcher.group(1));
				// The property type is the setter's parameter type or the
				// getter's return type
				Type type = null;
				if (methodPattern_ == setterPattern) {
					type = method.getGenericParameterTypes()[0];
				} else {
					type = method.getGenericReturnType();
				}
				descriptor.setType(type);
				try {
					// The setter is looked up by the exact raw class of the property type. If no
					// such setter exists, the exception marks the property read only.
					Method setter = beanClass_.getMethod("set"
							+ StringUtils.capitalize(name),
							ReflectionUtils.getTypeActualClass(getBeanClass(),
									type));
					descriptor.setReadOnly(!Modifier.isPublic(setter
							.getModifiers()));
				} catch (Exception e) {
					// Ignore exception, just set the field as read only
					descriptor.setReadOnly(true);
				}
				descriptor.setRequired(false);
				descriptor.setDynamic(false);
				if (annot != null) {
					descriptor.setDisplayName((String) BeanUtils
							.getAnnotationField(beanClass_, annot, "name"));
					descriptor.setDescription((String) BeanUtils
							.getAnnotationField(beanClass_, annot,
									"description"));
					descriptor.setGroup((String) BeanUtils.getAnnotationField(
							beanClass_, annot, "group"));
					descriptor.setDefaultValue((String) BeanUtils
							.getAnnotationField(beanClass_, annot,
									"defaultValue"));
					// A required or dynamic flag is recorded both on the descriptor and in the
					// matching name set that the getters below expose.
					if ((Boolean) BeanUtils.getAnnotationField(beanClass_,
							annot, "required")) {
						requiredParams_.add(name);
						descriptor.setRequired(true);
					}
					if ((Boolean) BeanUtils.getAnnotationField(beanClass_,
							annot, "dynamic")) {
						dynamicParams_.add(name);
						descriptor.setDynamic(true);
					}
				}

				beanProperties_.put(name, descriptor);
			}
		}
	}

	public Class<?> getBeanClass() {
		return beanClass_;
	}

	public Map<String, PropertyDescriptor> getBeanProperties() {
		// Returns the live map, so callers that change it change the inspector's state.
		return beanProperties_;
	}

	/**
	 * @return Set of the names of the bean's required parameters
	 */
	public Set<String> getRequiredParams() {
		return requiredParams_;
	}

	public boolean isInspectAnnotatedMethodsOnly() {
		return inspectAnnotatedMethodsOnly_;
	}

	public void setInspectAnnotatedMethodsOnly(
			boolean inspectAnnotatedMethodsOnly) {
		this.inspectAnnotatedMethodsOnly_ = inspectAnnotatedMethodsOnly;
	}

	/**
	 * @return Set of the name of the bean's parameter that are dynamic
	 */
	public Set<String> getDynamicParams() {
		return dynamicParams_;
	}
}
