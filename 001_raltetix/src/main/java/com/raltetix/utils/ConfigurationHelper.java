package com.raltetix.utils;

import com.raltetix.fpm.admin.config.ConfigParamDateFormat;
import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.UnrecognizedParameterException;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.utils.reflection.ReflectionUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helper for object configuration
 * 
 *
 * @param <T>
 */
public class ConfigurationHelper<T> {

	/**
	 * Test bean to test functionalities of configuration
	 *
	 */
	private static class TestBean {
		private String stringParam_;
		private int intParam_;
		private double doubleParam_;
		private Date dateParam_;
		private boolean booleanParam_;
		private Integer integerParam_;
		private AnEnum enumParam_;
		private AnEnum[] enumArrayParam_;


		/**
		 * The enum values can be set by name through the valueOf branch of parseString.
		 */
		public static enum AnEnum {
			A, B, C
		}

		public Date getDateParam() {
			return dateParam_;
		}

		@ConfigParam (
				required=false,
				description="a date")
				public void setDateParam(Date dateParam) {
			dateParam_ = dateParam;
		}

		public double getDoubleParam() {
			return doubleParam_;
		}

		@ConfigParam(
				required=false,
				description="a double")
				public void setDoubleParam(double doubleParam) {
			doubleParam_ = doubleParam;
		}

		public int getIntParam() {
			return intParam_;
		}

		@ConfigParam (
				required=false,
				description="an integer")
				public void setIntParam(int intParam) {
			intParam_ = intParam;
		}

		public String getStringParam() {
			return stringParam_;
		}

		@ConfigParam (
				required=false,
				description="a string")
				public void setStringParam(String stringParam) {
			stringParam_ = stringParam;
		}


		public boolean isBooleanParam() {
			return booleanParam_;
		}

		@ConfigParam (
				required=false,
				description="a boolean")
				public void setBooleanParam(boolean booleanParam) {
			booleanParam_ = booleanParam;
		}
		public Integer getIntegerParam() {
			return integerParam_;
		}

		/**
		 * This setter has no ConfigParam annotation, but it is still registered as the param
		 * "integerParam". Its annotation lookup returns null.
		 */
		public void setIntegerParam(Integer integerParam) {
			integerParam_ = integerParam;
		}

		public AnEnum getEnumParam() {
			return enumParam_;
		}

		public void setEnumParam(AnEnum enumParam) {
			enumParam_ = enumParam;
		}

		public AnEnum[] getEnumArrayParam() {
			return enumArrayParam_;
		}

		public void setEnumArrayParam(AnEnum[] enumArrayParam) {
			enumArrayParam_ = enumArrayParam;
		}

		@Override
		public String toString()	{
			String output="a string: "+stringParam_;
			output+="\nan int: "+intParam_;
			output+="\na date: "+dateParam_;
			output+="\na double: "+doubleParam_;
			output+="\na boolean: "+booleanParam_;
			output+="\nan integer: "+integerParam_;
			output+="\nan enum: " + enumParam_;
			output+="\nan enum array: [";
			for (AnEnum e : enumArrayParam_)
				output+=e+", ";
			output+="]";
			return output;					
		}

	}


	/**
	 * Creates an instance of a given className, checks that it implements an interface
	 * and throws ConfigurationException if implementorOf is not a superclass/interface 
	 * of the instance. 
	 * 
	 * @param className
	 * @param implementorOf
	 * @throws ConfigurationException
	 */
	public static <T> T createInstance(String className, Class<T> implementorOf) throws ConfigurationException {
		try	{
			Class<?> implementorClass=Class.forName(className);
			if (!implementorOf.isAssignableFrom(implementorClass))
				throw new ConfigurationException(className+" is not a valid "+implementorOf);

			// The unchecked cast relies on the isAssignableFrom check above, which runs before
			// instantiation, so a class of the wrong type is never constructed. newInstance needs
			// an accessible no-argument constructor.
			return (T) implementorClass.newInstance();
		}	catch (ClassNotFoundException exc) {
			throw new ConfigurationException("Unable to find class "+className, exc);
		}	catch (InstantiationException exc) {
			throw new ConfigurationException("Unable to create an instance of "+className, exc);
		}	catch (IllegalAccessException exc) {
			throw new ConfigurationException("Unable to create an instance of "+className, exc);
		}
	}
	

	/**
	 * The target object to configure
	 */
	private T target_;


	/**
	 * Setter methods
	 */
	private Map<String, Method> setterMethods_;

	/**
	 * The required params for configuration
	 */
	private Set<String> requiredParams_;


	private Method[] targetMethods_;

	/**
	 * Construct an instance of the helper
	 * @param target  the target bean for configuration
	 */
	public ConfigurationHelper (T target)	{
		target_=target;

		// A null target fails here with a NullPointerException.
		targetMethods_=target.getClass().getMethods();
		setterMethods_=new HashMap<String, Method>();

		requiredParams_=new HashSet<String>();

		// getMethods includes inherited public methods, and their order is unspecified. An
		// annotated setter always replaces an earlier entry for the same name. Among unannotated
		// setters with one name, the first one seen wins. A name stays in requiredParams_ even if
		// a later annotated setter replaces the required one.
		for (Method method : targetMethods_)	{
			if (ReflectionUtils.isSetter(method) &&
					Modifier.isPublic(method.getModifiers()) &&
					!Modifier.isStatic(method.getModifiers()))	{
				// the parameter name is the setter name without
				// the 'set' prefix and with a lowercase first letter,
				// i.e. "setCustomParameter" gives "customParameter"

				String paramName=method.getName().substring("set".length());
				paramName=Character.toLowerCase(paramName.charAt(0))+paramName.substring(1);

				ConfigParam annotation=method.getAnnotation(ConfigParam.class);

				// insert only if the key is not already present
				// (a setter with ConfigParam annotation should be
				// added and the ones without the annotation should
				// not)

				if (!setterMethods_.containsKey(paramName) ||
						annotation!=null)	{


					if (annotation!=null && 
							annotation.required()) 
						requiredParams_.add(paramName);

					setterMethods_.put(
							paramName,
							method);
				}	
			}	
		}
	}


	
	/**
	 * Construct an instance of the helper
	 * @param className  the name of the target bean for configuration in fully-qualified dot form
	 * @param implementorOf  the super class or interface that the target object should implement
	 * @throws ConfigurationException  thrown when something goes wrong in the creation of the target object
	 */
	public ConfigurationHelper (String className, Class<T> implementorOf) throws ConfigurationException	{
		// The helper then wraps a newly created instance of className.
		this(createInstance(className, implementorOf));
	}


	public Collection<String> getConfigurationParams() {
		// This returns the live key view of setterMethods_, not a copy.
		return setterMethods_.keySet();
	}

	public Collection<String> getRequiredParams()	{
		// This is the live set. setParam removes names from it, so it shrinks as required params
		// are set.
		return requiredParams_;
	}

	public T getTarget (){
		return target_;
	}
	
	public ConfigParam getConfigParamAnnotation (final String paramName) throws UnrecognizedParameterException	{
		if (!setterMethods_.containsKey(paramName))
			throw new UnrecognizedParameterException("Parameter "+paramName+" not found in an instance of "+
					target_.getClass().getName(),
					paramName, target_.getClass());

		return setterMethods_.get(paramName).getAnnotation(ConfigParam.class);
	}



	/**
	 * Set a specified configuration params
	 * 
	 * @param paramName		the name of the params to set
	 * @param paramValue		the values of the param
	 * @throws ConfigurationException
	 */
	public void setParam (final String paramName, final String ... paramValue ) throws ConfigurationException	{
		List<String> valuesList=new ArrayList<String>();
		for (String string : paramValue)
			valuesList.add(string);
		
		setParam(paramName, valuesList);
	}
	
	/**
	 * Set a configuration param
	 * 
	 * @param paramName		the name of the param to set
	 * @param paramValues		the values, one for each param
	 * @throws ConfigurationException
	 */
	public void setParam (final String paramName, final List<String> paramValues ) throws ConfigurationException	{
		// get the setter method for this property
		Method setter=setterMethods_.get(paramName);

		// in case of no setter we obviously have an unrecognized property
		if (setter==null)
			throw new UnrecognizedParameterException(
					"Unable to find a setter method for param",
					paramName, target_.getClass());


		try	{
			// get the type of the parameter 
			// of the setter (i.e. the 1st one)
			Class<?> paramType=setter.getParameterTypes()[0];


			Object [] setterParam=new Object[1];

			// For array setters, a null list passes a null array and an empty list passes a
			// zero-length array. Array.newInstance creates a primitive array for a primitive
			// component type, and Array.set unboxes each parsed value into it.
			if (paramType.isArray())	{
				// we are dealing with an array of objects
				// of type 'paramType' get the type of the
				// component
				paramType=paramType.getComponentType();

				int i=0;
				Object values=null;

				if (paramValues!=null)	{
					values=Array.newInstance(
							paramType,
							paramValues.size());

					for (String stringValue : paramValues)
						try {
							// Any value that fails to parse aborts the whole call. The setter is
							// not invoked, and the partly filled array is discarded.
							Array.set(values, i++,
								parseString(
										stringValue,
										paramType));
						} catch (Exception exc) {
							throw new UnrecognizedParameterException(
									"Unable to convert value '"+stringValue+"' to an instance of "+
									paramType.getName(),
									paramName, target_.getClass(), exc);
						}
				}

				setterParam[0]=values;
			}	else	{
				try {
					// For a non-array setter a null list becomes the type's default (0, false,
					// '\0' or null), and values after the first are ignored. An empty list makes
					// get(0) throw. That exception is caught below and reported with a null value.
					if (paramValues==null)
						setterParam[0]=
							parseString(
									null,
									paramType);
					else
						setterParam[0]=
							parseString(
									paramValues.get(0),
									paramType);
				} catch (Exception exc) {
					throw new UnrecognizedParameterException(
							"Unable to convert value '"+(paramValues==null || paramValues.isEmpty() ? null : paramValues.get(0))+"' to an instance of "+
							paramType.getName(),
							paramName, target_.getClass(), exc);
				}
			}

			// here try and invoke the setter method
			// with the parameter just parsed
			setter.invoke(target_, setterParam);

			// if everything came out fine mark 
			// the param as set
			requiredParams_.remove(paramName);

		}	catch (IllegalAccessException exc)	{
			throw new UnrecognizedParameterException(
					"Method "+setter.getName()+" cannot be invoked on instance of "+target_.getClass(),
					paramName, target_.getClass());
		}	catch (InvocationTargetException exc)	{
			// A ConfigurationException thrown by the setter itself is rethrown unchanged, so its
			// own message reaches the caller.
			if (exc.getCause() instanceof ConfigurationException)
				throw (ConfigurationException)exc.getCause();

			throw new UnrecognizedParameterException(
					"Method "+setter.getName()+" cannot be invoked on instance of "+target_.getClass(),
					paramName, target_.getClass(), exc.getCause());
		}
	}


	/**
	 * Parse a string and try to convert it to an object of type specified.
	 * 
	 * It works with numeric types (primitives and objects), String, date (parsed
	 * with {@link ConfigParamDateFormat}), File, Pattern, objects with a static 
	 * valueOf(String) method such as enums and
	 * throws ParseException for the objects it cannot parse.
	 * 
	 * @param value
	 * @param targetClass
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseString (final String value, final Class<T> targetClass) throws ParseException	{

		// Strings are returned unchanged. Only char input is trimmed, so a numeric value such as "
		// 10" throws NumberFormatException.
		if (targetClass==String.class)
			return (T)value;
		else if (targetClass==char.class || targetClass==Character.class)
			return (T)Character.valueOf((value==null ? '\0' : value.trim().charAt(0)));
		else if (targetClass==byte.class || targetClass==Byte.class)
			return (T)Byte.valueOf((value==null ? (byte)0 : Byte.parseByte(value)));
		else if (targetClass==short.class || targetClass==Short.class)
			return (T)Short.valueOf((value==null ? (short)0 : Short.parseShort(value)));
		else if (targetClass==int.class || targetClass==Integer.class)
			return (T)Integer.valueOf((value==null ? 0 : Integer.parseInt(value)));
		else if (targetClass==long.class || targetClass==Long.class)
			return (T)Long.valueOf((value==null ? 0 : Long.parseLong(value)));
		else if (targetClass==float.class || targetClass==Float.class)
			return (T)Float.valueOf((value==null ? 0 : Float.parseFloat(value)));
		else if (targetClass==double.class || targetClass==Double.class)
			return (T)Double.valueOf((value==null ? 0 : Double.parseDouble(value)));
		else if (targetClass==boolean.class || targetClass==Boolean.class)
			return (T)Boolean.valueOf((value==null ? false : Boolean.parseBoolean(value)));
		else if (targetClass==Date.class)
			return (value==null ? null : (T)new ConfigParamDateFormat().parse(value));
		else if (targetClass==File.class)
			return (value==null ? null : (T)new File(value));
		else if (targetClass==Pattern.class)
			return (value==null ? null : (T)Pattern.compile(value));
		else	{
			// finally check if the class has a 
			// static valueOf(String) method
			// such as the one of Enum objects
			// and the like

			try	{
				// getDeclaredMethod finds only a valueOf declared on targetClass itself, not an
				// inherited one. The lookup runs before the null check, so a class with no such
				// method fails even for a null value. Enum valueOf is case sensitive: "c" does not
				// match C.
				Method valueOfMethod=targetClass.getDeclaredMethod(
						"valueOf", String.class);

				// invoke with a null receiver works only when valueOf is static.
				return (value==null ? null : (T)valueOfMethod.invoke(null, value));
			}	catch (Exception exc) {
				// The error offset is always 0, because the position of the failure within the
				// string is not known here.
				throw new ParseException("Unable to convert value '"+value+"' to an instance of "+
						targetClass.getName()+" ("+exc.getLocalizedMessage()+")", 0);
			}
		}
	}




	/**
	 * @param args
	 */
	public static void main(String[] args) {

		try {

			TestBean testBean=new TestBean();

			ConfigurationHelper<TestBean> helper=new ConfigurationHelper<TestBean>(testBean);


			// This prints every registered param, whether it is still required, and its
			// annotation, which is null for unannotated setters.
			for (String param : helper.getConfigurationParams())	{
				System.out.println("Parameter: "+param);

				System.out.println("\tRequired: "+helper.getRequiredParams().contains(param));

				System.out.println("\tAnnotation: "+helper.getConfigParamAnnotation(param));
			}


			String sampleConfiguration=
				"<?xml version='1.0' encoding='UTF-8'?>" +
				"<params xmlns='http://www.vendor.example/fpm/params' " +
				"           xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
				"           xsi:schemaLocation='http://www.vendor.example/fpm/params params-section.xsd'>" +
				"    <param name='stringParam' value='marco'/>" +
				"    <param name='intParam' value='10'/>" +
				"    <param name='booleanParam' value='true'/>" +
				"    <param name='doubleParam' value='1150.254'/>" +
				"    <param name='dateParam' value='2005-08-22'/>" +
				"    <param name='integerParam' value='20'/>" +
				"    <param name='enumParam' value='C'/>" +
				"    <param name='enumArrayParam'><values><value>A</value> <value>A</value> <value>C</value></values></param>" +
				"</params>";



			System.out.println (testBean);

		}	catch (Exception exc)	{
			System.out.println("\n");
			exc.printStackTrace();
		}


	}
}
