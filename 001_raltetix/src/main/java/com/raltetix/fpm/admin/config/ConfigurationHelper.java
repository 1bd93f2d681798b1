/*
 * Builds configurable components and fills in their properties from text. `createInstance` loads a
 * class by name, checks it against an expected type and calls its no-argument constructor. A
 * helper wraps one target and asks `BeanInspector` for its property map and required names. Both
 * `setParams` forms (a map, or a dom4j `<params>` element) pass each value to `setParam`.
 * `setParam` finds the matching public `set<Name>` method, converts the strings with
 * `parseString`, invokes it and removes the name from the required set. Only the map form then
 * fails if required names remain.
 */
package com.raltetix.fpm.admin.config;

import com.raltetix.utils.beans.BeanInspector;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Helper utilizzato dalle classi del framework FPM per eseguire la maggior parte delle operazioni
 * necessarie per la configurazione di nodi e componenti.
 */
public class ConfigurationHelper<T>
{
    /**
     * The class is loaded through the given loader and must be assignable to `implementorOf`,
     * which makes the unchecked cast sound. `newInstance` needs an accessible no-argument
     * constructor. Lookup and access failures are wrapped in `ConfigurationException`.
     */
    public static <T> T createInstance(String className,Class<T> implementorOf,ClassLoader classLoader) throws ConfigurationException
    {
        try
        {
            Class<?> implementorClass = classLoader.loadClass(className);
            if(implementorOf.isAssignableFrom(implementorClass))
            {
                Object instance = implementorClass.newInstance();
                return (T)instance;
            }
            else
                throw new ConfigurationException(className+" is not a valid "+implementorOf);

        }
        catch(ClassNotFoundException exc)
        {
            throw new ConfigurationException("Unable to find class "+className,exc);
        }
        catch(InstantiationException exc)
        {
            throw new ConfigurationException("Unable to create an instance of "+className,exc);
        }
        catch(IllegalAccessException exc)
        {
            throw new ConfigurationException("Unable to create an instance of "+className,exc);
        }
    }

    /**
     * Uses the loader of the expected type, so implementations must be visible to that loader.
     */
    public static <T> T createInstance(String className,Class<T> implementorOf) throws ConfigurationException
    {
        return createInstance(className,implementorOf,implementorOf.getClassLoader());
    }

    private T target_;
    private Set<String> requiredParams_;
    private Map<String, BeanInspector.PropertyDescriptor> beanProperties_;

    public ConfigurationHelper(T target)
    {
        target_ = target;
        BeanInspector inspector = new BeanInspector(target.getClass());
        requiredParams_ = inspector.getRequiredParams();
        beanProperties_ = inspector.getBeanProperties();
    }


    public ConfigurationHelper(String className,Class<T> implementorOf) throws ConfigurationException
    {
        this(createInstance(className, implementorOf));
    }


    public Collection<String> getConfigurationParams()
    {
        return beanProperties_.keySet();
    }

    public Collection<String> getRequiredParams()
    {
        return requiredParams_;
    }

    public T getTarget()
    {
        return target_;
    }


    /**
     * Throws instead of returning null when the name is not a bean property of the target.
     */
    public BeanInspector.PropertyDescriptor getConfigParamDescriptor(String paramName) throws UnrecognizedParameterException
    {
        if(!beanProperties_.containsKey(paramName))
            throw new UnrecognizedParameterException("Parameter "+paramName+" not found in an instance of "+target_.getClass().getName(),paramName,target_.getClass());

        return beanProperties_.get(paramName);
    }

    /**
     * Checked after all entries are applied. For example, with required names `{a, b}` and a map
     * holding only `a`, the set ends as `{b}` and the exception reports it.
     */
    public void setParams(Map<String, String[]> params) throws ConfigurationException
    {
        for (Map.Entry<String, String[]> param : params.entrySet())
        {
            setParam(param.getKey(), param.getValue());
        }

        if (requiredParams_.size() > 0)
            throw new MissingRequiredParametersException(requiredParams_, target_);
    }

    /**
     * Each child of `<params>` takes its name from a `name` attribute or, failing that, from its
     * element name. Its value comes from a `value` attribute first, then from a `<values><value>`
     * list, then from its text. For example, `<timeout value="30"/>` calls `setParam("timeout",
     * "30")`, and a child with no attribute, list or text is skipped. Required names are not
     * checked here.
     */
    public void setParams(Element configElement) throws ConfigurationException
    {
        Element paramsElement = configElement.element("params");
        if(paramsElement!=null)
        {
            List<Element> paramElements = (List<Element>) paramsElement.elements();
            for (Element paramElement : paramElements)
            {
                String paramName = paramElement.attributeValue("name");
                if (paramName == null || paramName.length() == 0)
                    paramName = paramElement.getName();
                if (paramElement.selectSingleNode("@value") != null)
                    setParam(paramName, paramElement.valueOf("@value"));
                else if (paramElement.selectSingleNode("values") != null)
                {
                    List<String> values = new ArrayList<String>();
                    List<Element> valueElements = paramElement.selectNodes("values/value");
                    for (Element valueElement : valueElements)
                    {
                        values.add(valueElement.valueOf("."));
                    }
                    setParam(paramName, values);
                }
                else
                {
                    String value = paramElement.valueOf(".");
                    if (value != null && value.length() > 0)
                        setParam(paramName, value);
                }
            }
        }
    }


    /**
     * Varargs are copied into a list. A call with no values gives an empty list, which the
     * non-array branch below reports as a conversion of value `null`.
     */
    public void setParam(String paramName,String... values) throws ConfigurationException
    {
        List<String> valuesList = new ArrayList<String>();
        for (String value : values)
        {
            valuesList.add(value);
        }
        setParam(paramName, valuesList);
    }

    public void setParam(String paramName, List<String> paramValues) throws ConfigurationException
    {

        // The descriptor's type chooses both the setter overload and the conversion target.
        // `getMethod` only finds public methods.
        BeanInspector.PropertyDescriptor descriptor = beanProperties_.get(paramName);

        if (descriptor == null)
            throw new UnrecognizedParameterException("Unable to find a setter method for param", paramName, target_.getClass());
        String methodName = "set" + StringUtils.capitalize(paramName);

        try
        {
            Method setter = target_.getClass().getMethod(methodName, descriptor.getType());

            Class<?> paramType = descriptor.getType();
            Object[] setterParam = new Object[1];

            // For array properties each string is converted to the component type separately. For
            // example, `int[]` with `["1", "2"]` gives `{1, 2}`, and `Array.set` unboxes each
            // `Integer` into its `int` slot.
            if (paramType.isArray())
            {

                paramType = paramType.getComponentType();
                Object values = Array.newInstance(paramType, paramValues.size());
                int i = 0;
                for (String stringValue : paramValues)
                {
                    try
                    {
                        Array.set(values, i++, parseString(stringValue, paramType));
                    }
                    catch (Exception exc)
                    {
                        throw new UnrecognizedParameterException("Unable to convert value '" + stringValue + "' to an instance of " + paramType.getName(), paramName, target_.getClass(), exc);
                    }
                }
                setterParam[0] = values;
            }
            else
            {
                try
                {
                    // Scalar properties use only the first value; extra values are ignored. An
                    // empty list makes `get(0)` throw, which is reported below.
                    setterParam[0] = parseString(paramValues.get(0), paramType);
                }
                catch (Exception exc)
                {
                    throw new UnrecognizedParameterException("Unable to convert value '" + (paramValues.isEmpty() ? null : paramValues.get(0)) + "' to an instance of " + paramType.getName(), paramName, target_.getClass(), exc);
                }
            }
            setter.invoke(target_, setterParam);

            // The name leaves the required set only after the setter has run without error.
            requiredParams_.remove(paramName);
        }
        catch (IllegalAccessException exc)
        {
            throw new UnrecognizedParameterException("Method " + methodName + "(" + descriptor.getType() + ") cannot be invoked on instance of " + target_.getClass(), paramName, target_.getClass());
        }
        catch (InvocationTargetException exc)
        {
            // A `ConfigurationException` thrown by the setter itself is rethrown unwrapped, so the
            // setter's own validation message reaches the caller.
            if(exc.getCause() instanceof ConfigurationException)
                throw (ConfigurationException)exc.getCause();
            throw new UnrecognizedParameterException("Method " + methodName + "(" + descriptor.getType() + ") cannot be invoked on instance of " + target_.getClass(), paramName, target_.getClass(),exc.getCause());
        }
        catch (SecurityException e)
        {
            throw new UnrecognizedParameterException("Method " + methodName + "(" + descriptor.getType() + ") cannot be invoked on instance of " + target_.getClass(), paramName, target_.getClass());
        }
        catch (NoSuchMethodException e)
        {
            throw new UnrecognizedParameterException("Method " + methodName + "(" + descriptor.getType() + ") cannot be invoked on instance of " + target_.getClass(), paramName, target_.getClass());
        }
    }

    /**
     * Types are tried in this order: `String`, primitives, `Character`, `Date`, `File`, `Pattern`,
     * `Class`, then a `valueOf(String)` that the target class itself declares. That last case
     * covers the wrapper types and enums, so `Integer.class` with `"42"` calls
     * `Integer.valueOf("42")`. An inherited `valueOf` is not found by `getDeclaredMethod`.
     */
    public static <E> E parseString(String value, Class<E> targetClass) throws ParseException
    {
        if (targetClass == String.class)
            return (E) value;
        if (targetClass.isPrimitive())
        {
            // For `char`, only the first character is kept, with no length check, and an empty
            // string throws. For `boolean`, any text other than `"true"` (ignoring case) becomes
            // `false`.
            if (targetClass == char.class)
                return (E) (Character) value.charAt(0);
            if (targetClass == byte.class)
                return (E) Byte.valueOf(value);
            if (targetClass == short.class)
                return (E) Short.valueOf(value);
            if (targetClass == int.class)
                return (E) Integer.valueOf(value);
            if (targetClass == long.class)
                return (E) Long.valueOf(value);
            if (targetClass == float.class)
                return (E) Float.valueOf(value);
            if (targetClass == double.class)
                return (E) Double.valueOf(value);
            if (targetClass == boolean.class)
                return (E) Boolean.valueOf(value);
        }

        if (targetClass == Character.class)
        {
            // A `Character` must be a single character; longer text is rejected with a
            // `ParseException`.
            if (value.length() > 1)
                throw new ParseException("Unable to convert value '" + value + "' to an instance of " + targetClass.getName(),0);
            return (E) (Character) value.charAt(0);
        }
        if(targetClass ==Date.class)
            return (E) (new ConfigParamDateFormat().parse(value));
        if(targetClass == File.class)
            return (E) (new File(value));
        if(targetClass==Pattern.class)
            return (E) (Pattern.compile(value));
        if(targetClass ==Class.class)
        {
            try
            {
                // Resolved through the loader of this helper class, not the loader passed to
                // `createInstance`.
                return (E) Class.forName(value);
            }
            catch(ClassNotFoundException exc)
            {
                throw new ParseException("Unable to convert value '" + value + "' to an instance of " + targetClass.getName()+" ("+exc.getLocalizedMessage()+")",0);
            }
        }

        try
        {   Method valueOfMethod = targetClass.getDeclaredMethod("valueOf", String.class);
            // Invoked with a null receiver, so only a static `valueOf` succeeds. Any failure
            // becomes a `ParseException` that includes the cause's message.
            return (E) valueOfMethod.invoke(null, value);
        }
        catch(Exception exc)
        {
            throw new ParseException("Unable to convert value '" + value + "' to an instance of " + targetClass.getName()+" ("+exc.getLocalizedMessage()+")",0);
        }
    }

    /**
     * Plain `toString`; a null value throws a `NullPointerException`.
     */
    public static String toString(Object value)
    {
        return value.toString();
    }


}
