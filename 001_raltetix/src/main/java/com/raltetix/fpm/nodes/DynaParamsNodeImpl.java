/*
 * Binds node properties to expressions that are evaluated for each message and written into the
 * node through its setters. Registration resolves the setter from the property's getter, which
 * must carry a ConfigParam marked dynamic, and stores the expressions keyed by that setter while
 * remembering the getter. evaluateDynamicParams then evaluates every stored expression against the
 * current message and exception and invokes the matching setter on node_. setNode has to be called
 * before any registration, because setter lookup reads node_'s class and id. Evaluation contexts
 * are created lazily per language and shared by all later evaluations.
 */
package com.raltetix.fpm.nodes;

import com.raltetix.fpm.admin.config.ConfigurationException;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.utils.beans.BeanUtils;
import com.raltetix.utils.reflection.ReflectionUtils;
import com.raltetix.utils.scripting.ELHelper;
import com.raltetix.utils.scripting.EvaluationContext;
import com.raltetix.utils.scripting.EvaluationException;
import com.raltetix.utils.scripting.Expression;
import com.raltetix.utils.scripting.Language;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class DynaParamsNodeImpl
    implements DynaParamsNode {

    /**
     * Empty argument array for reflectively calling a no-argument getter.
     */
    private static final Object[] NO_PARAMS = new Object[0];
    private static final Logger logger_ =
            Logger.getLogger(DynaParamsNodeImpl.class);
    /**
     * Mapping between setter and expressions.
     */
    private Map<Method, Expression<?>> dynaParams_;
    /**
     * Mapping between setter and multiple expressions
     */
    private Map<Method, Expression<?>[]> multiDynaParams_;
    /**
     * Mapping between setter and its getter to be used in automagically
     * extending a collection.
     */
    private Map<Method, Method> accessorsPairs_;
    /**
     * One context per expression language, reused across evaluations, so variables set for one
     * message stay in it until the next evaluation overwrites them.
     */
    private Map<Language, EvaluationContext> contexts_;
    private Node node_;

    {
        accessorsPairs_ = new HashMap<Method, Method>();
        multiDynaParams_ = new HashMap<Method, Expression<?>[]>();
        dynaParams_ = new HashMap<Method, Expression<?>>();
        contexts_ = new HashMap<Language, EvaluationContext>();
    }

    public void setDynamicParamValues(String propertyName,
                                      Expression<?>... expr)
        throws ConfigurationException {

        // Registering the same property again replaces the earlier expressions, since the map is
        // keyed by setter.
        Method setter = searchSetter(propertyName);
        multiDynaParams_.put(setter, expr);
    }

    public void setDynamicParam(String propertyName, Expression<?> expr)
        throws ConfigurationException {

        Method setter = searchSetter(propertyName);
        dynaParams_.put(setter, expr);
    }

    /**
     * Returns the setter coupled to the property's getter and records the setter-to-getter pair.
     * It throws ConfigurationException when no getter or coupled setter exists, or when the
     * getter's ConfigParam is missing or not dynamic.
     */
    private Method searchSetter(String propertyName)
        throws ConfigurationException {

        Method setter = null;
        // Search if property is dynamic
        final Method getter = BeanUtils.getGetterMethod(node_.getClass(),
                                                        propertyName);

        if (getter != null) {

            ConfigParam annotation = getter.getAnnotation(ConfigParam.class);
            if (annotation == null || ! annotation.dynamic()) {
                throw new ConfigurationException("Property " + propertyName +
                                                 " of node " + node_.getId() +
                                                 " is not dynamic");
            }

            setter = BeanUtils.getCoupledAccessor(getter);
        }

        if (setter == null) {

            throw new ConfigurationException(
                    "Unable to find a setter for property " + propertyName +
                    " in class " + node_.getId());
        }

        // The getter is never null here, because a missing getter leaves the setter null and
        // throws above.
        accessorsPairs_.put(setter, getter);
        return setter;
    }

    public void evaluateDynamicParams(Object message, Exception exceptionIn)
        throws EvaluationException, IllegalArgumentException,
               IllegalAccessException, InvocationTargetException,
               InstantiationException {

        Method setter;
        // Single-expression setters are all applied before multi-value ones; within each map the
        // order follows HashMap iteration, not registration order.
        for (Entry<Method, Expression<?>> entry : dynaParams_.entrySet()) {

            Class<?> expectedClass = entry.getKey().getParameterTypes()[0];
            Object value = evaluateExpression(message, exceptionIn, entry
                .getValue());

            if (logger_.isDebugEnabled()) {
                Class<?> type = value != null
                                ? value.getClass()
                                : null;
                logger_.debug("Argument type : " + expectedClass +
                              ", dynamic expression " + entry.getValue() +
                              " evaluated to an instance of " +
                              type);
            }
            entry.getKey().invoke(node_, value);
        }

        for (Entry<Method, Expression<?>[]> entry : multiDynaParams_
            .entrySet()) {

            Expression<?>[] expressions = entry.getValue();
            setter = entry.getKey();
            Object result;
            Class<?> expectedClass = setter.getParameterTypes()[0];
            // Arrays get one slot per expression; collection types are filled from the node's
            // current collection; any other type uses only the first expression, so an empty
            // expression array fails there with an index error.
            if (expectedClass.isArray()) {

                // Vector mode
                result = Array.newInstance(expectedClass.getComponentType(),
                                           expressions.length);

                // For example, a String[] setter with three expressions receives a new String[3]
                // filled in expression order; Array.set throws IllegalArgumentException if a value
                // does not fit the component type.
                for (int i = 0; i < expressions.length; i++) {

                    final Expression<?> expr = expressions[i];
                    Object value = evaluateExpression(message, exceptionIn,
                                                      expr);
                    Array.set(result, i, value);
                }
            }
            else if (Collection.class.isAssignableFrom(expectedClass)) {

                // If the setter parameter type extends Collection clear
                // existing collection or create a new one and fill it

                Method getter = accessorsPairs_.get(setter);
                // The getter comes from accessorsPairs_, filled by searchSetter, so the node's
                // existing collection instance is reused.
                Collection collection =
                        (Collection) getter.invoke(node_, NO_PARAMS);

                // When the node has no collection yet, one is created from the setter's declared
                // parameter type.
                if (collection == null) {
                    collection = ReflectionUtils
                        .newCollectionInstance((Class) expectedClass);
                }

                collection.clear(); // TODO: allow append
                for (int i = 0; i < expressions.length; i++) {

                    final Expression<?> expr = expressions[i];
                    Object value = evaluateExpression(message, exceptionIn,
                                                      expr);
                    collection.add(value);
                }
                result = collection;
            }
            else {

                // Return only the first expression evaluated
                result = evaluateExpression(message, exceptionIn,
                                            expressions[0]);
            }

            if (logger_.isDebugEnabled()) {
                Class<?> type = result != null
                                ? result.getClass()
                                : null;
                logger_.debug("Argument type : " + expectedClass +
                              ", dynamic expression " + expressions +
                              " evaluated to an instance of " + type);
            }
            // Wrapping the result makes it the single argument even when it is null or an array,
            // instead of being read as the argument list.
            setter.invoke(node_, new Object[] { result });
        }
    }

    private Object evaluateExpression(Object message, Exception exceptionIn,
                                      Expression<?> expr)
        throws EvaluationException {

        // Constants skip context creation and the message and exception variables entirely.
        if (expr instanceof ELHelper.ConstantExpression) {

            // Constants already hold their value, no context is needed
            ELHelper.ConstantExpression constant =
                    (ELHelper.ConstantExpression) expr;
            return constant.getValue();
        }

        EvaluationContext context = contexts_.get(expr.getLanguage());
        if (context == null) {

            // The context is prepared for the node only once, on the first expression of that
            // language.
            context = expr.getLanguage().createContext();
            ELHelper.prepareContextForNode(node_, context);
            contexts_.put(expr.getLanguage(), context);
        }
        // Reset on every call so each expression sees the current message and exception, including
        // a null exception when none is given.
        context.addVariable("message", message);
        context.addVariable("exception", exceptionIn);
        return context.evaluate(expr);
    }

    public Node getNode() {

        return node_;
    }

    public void setNode(Node node) {

        node_ = node;
    }
}
