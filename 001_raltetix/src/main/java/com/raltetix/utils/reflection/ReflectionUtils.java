/*
 * Reflection helpers that turn Java Type objects into source-style names, reduce any Type to a
 * concrete Class, find what a type variable is bound to, and create collection instances.
 * getTypeActualClass relies on resolveTypeVariable, which uses searchTypeVariableInHierarchy to
 * walk a base type's generic superclass and then its interfaces, depth first.
 * ParameterizedTypeWrapper keeps its own argument array so resolveTypeVariable can replace type
 * variables in it. Getter and setter detection depends on the two compiled name patterns together
 * with a parameter count.
 */
package com.raltetix.utils.reflection;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

public class ReflectionUtils
{
  /**
   * Keeps the argument array it received at construction and returns that same array on every
   * call, so elements written into it (as resolveTypeVariable does) show up in later calls and in
   * toString. Owner and raw type still come from the wrapped instance.
   */
  public static class ParameterizedTypeWrapper implements ParameterizedType {
    
    private ParameterizedType wrappedInstance_;
    private Type[] actualTypeArguments_;
    
    public ParameterizedTypeWrapper(ParameterizedType wrappedInstance)
    {
      wrappedInstance_ = wrappedInstance;
      actualTypeArguments_ = wrappedInstance.getActualTypeArguments();
    }
    
    public Type[] getActualTypeArguments()
    {
      return this.actualTypeArguments_;
    }

    public Type getOwnerType()
    {
      return this.wrappedInstance_.getOwnerType(); 
    }

    public Type getRawType()
    {
      return this.wrappedInstance_.getRawType();
    }
    
    /**
     * Always emits the angle brackets, even with no arguments, and prints arguments without
     * wrapping primitives, e.g. Map with String and Integer gives "java.util.Map<java.lang.String,
     * java.lang.Integer>".
     */
    @Override
    public String toString()
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(printJavaName(wrappedInstance_.getRawType()));
      buffer.append('<');
      for (int i = 0; i < actualTypeArguments_.length; i++)
      {
        if (i > 0)
          buffer.append(", ");
        buffer.append(printJavaName(actualTypeArguments_[i]));
      }
      buffer.append('>');
      
      return buffer.toString();
    }
  }
  
  /**
   * Maps each of the eight value primitives to its box, e.g. int.class gives Integer.class;
   * void.class and every non-primitive class are returned unchanged.
   */
  public static Class getWrapperClass(Class clazz)
  {
    if (clazz == int.class)
      return Integer.class;
    else if (clazz == byte.class)
      return Byte.class;
    else if (clazz == char.class)
      return Character.class;
    else if (clazz == double.class)
      return Double.class;
    else if (clazz == float.class)
      return Float.class;
    else if (clazz == long.class)
      return Long.class;
    else if (clazz == short.class)
      return Short.class;
    else if (clazz == boolean.class)
      return Boolean.class;
    
    return clazz;
  }
  
  /**
   * Needs "get" or "set" followed by at least one identifier character that is not lowercase, so
   * "getName", "get_x" and "get1" match while "get" and "getaway" do not.
   */
  public static Pattern getterPattern = Pattern.compile("get[\\p{javaJavaIdentifierPart}&&[^\\p{javaLowerCase}]].*");
  public static Pattern setterPattern = Pattern.compile("set[\\p{javaJavaIdentifierPart}&&[^\\p{javaLowerCase}]].*");
  
  /**
   * The return type is not checked, so a void method named like a getter with no parameters still
   * counts.
   */
  public static boolean isGetter(Method method)
  {
    if (getterPattern.matcher(method.getName()).matches())
    {
      if (method.getParameterTypes().length == 0)
        return true;
    }
    
    return false;
  }
  
  /**
   * Exactly one parameter is required, whatever its type or the return type.
   */
  public static boolean isSetter(Method method)
  {
    if (setterPattern.matcher(method.getName()).matches())
    {
      if (method.getParameterTypes().length == 1)
        return true;
    }
    
    return false;
  }
  
  public static String printJavaName(Type type)
  {
    return printJavaName(type, false);
  }
  
  /**
   * Type variables print as their bare name, e.g. "T". Classes print their canonical name, boxed
   * when wrapPrimitives is set, so int becomes "java.lang.Integer". Parameterized types recurse
   * with the same flag. Wildcards and generic arrays fall through to toString.
   */
  public static String printJavaName(Type type, boolean wrapPrimitives)
  {
    if (type instanceof TypeVariable)
    {
      TypeVariable typeVariable = (TypeVariable) type;
      return typeVariable.getName();
    }
    else if (type instanceof Class)
    {
      Class clazz = (Class) type;
      
      return (wrapPrimitives ? getWrapperClass(clazz) : clazz).getCanonicalName();
    }
    else if (type instanceof ParameterizedType)
    {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      StringBuffer result = new StringBuffer();
      
      result.append(printJavaName(parameterizedType.getRawType(), wrapPrimitives));
      result.append("<");
      
      Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
      for (int i=0; i<actualTypeArguments.length; i++)
      {
        result.append(printJavaName(actualTypeArguments[i],wrapPrimitives));
        if (i<actualTypeArguments.length-1)
          result.append(", ");
      }
      result.append(">");
      
      return result.toString();
    }
    
    return type.toString();
  }
  
  /**
   * Reduces a Type to a Class by recursion. A generic array gives its component's class, not an
   * array class, so T[] with T bound to String gives String.class. A wildcard uses its first upper
   * bound, so "? extends Number" gives Number.class. Type variables are resolved against
   * declaringClass. Any other Type kind throws UnsupportedOperationException.
   */
  public static Class getTypeActualClass(Class declaringClass, Type type)
  {
    if (type instanceof Class)
    {
      return (Class) type;
    }
    else if (type instanceof GenericArrayType)
    {
      return getTypeActualClass(declaringClass, ((GenericArrayType) type).getGenericComponentType());
    }
    else if (type instanceof ParameterizedType)
    {
      return getTypeActualClass(declaringClass, ((ParameterizedType) type).getRawType());
    }
    else if (type instanceof WildcardType)
    {
      WildcardType wildcardType = (WildcardType) type;
      if (wildcardType.getUpperBounds().length > 0)
        return getTypeActualClass(declaringClass, ((WildcardType) type).getUpperBounds()[0]);
      
      if (wildcardType.getLowerBounds().length > 0)
        return getTypeActualClass(declaringClass, ((WildcardType) type).getLowerBounds()[0]);
      
      return Object.class;
    }
    else if (type instanceof TypeVariable)
    {
      TypeVariable typeVariable = (TypeVariable) type;
      Type genericType = resolveTypeVariable(declaringClass, typeVariable);
      
      // When resolution leaves a variable unbound, its first declared bound is used instead, e.g.
      // <T extends Number> gives Number.class.
      if (genericType instanceof TypeVariable)
        return getTypeActualClass(declaringClass, ((TypeVariable)genericType).getBounds()[0]);
      
      return getTypeActualClass(declaringClass, genericType);
    }
    
    throw new UnsupportedOperationException("Unknown Type " + type.getClass().getCanonicalName());
  }
  
  /**
   * Returns the actual type for the specified type variable
   * @param baseType the declaring class type of the specified type variable
   * @param typeVariable the type variable
   * @return the actual type for the specified type variable
   */
  public static Type resolveTypeVariable(Type baseType, TypeVariable typeVariable)
  {
    // Example: with class B<U> extends A<U>, resolving A's T from B finds U and recurses.
    // Searching U from B returns B's own parameter U, which equals the variable passed in, so the
    // recursion stops there. A null search result also ends at the variable itself.
    Type type = searchTypeVariableInHierarchy(baseType, typeVariable);
    
    if (type == null)
        type = typeVariable;
    
    if (type instanceof TypeVariable &&
        !type.equals(typeVariable))
      return resolveTypeVariable(baseType, (TypeVariable) type);
    else if (type instanceof ParameterizedType)
    {
      // Only direct type-variable arguments are replaced. A variable nested deeper, as in
      // List<List<T>>, stays as it is.
      ParameterizedType parameterizedType = new ParameterizedTypeWrapper((ParameterizedType) type);
      
      Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
      for (int i=0; i<actualTypeArguments.length; i++)
        if (actualTypeArguments[i] instanceof TypeVariable)
          actualTypeArguments[i] = resolveTypeVariable(baseType, (TypeVariable) actualTypeArguments[i]);
      
      return parameterizedType;
    }
    
    return type;
  }
  
  /**
   * Returns the type bound to typeVariable at the first point where the walk reaches its declaring
   * class, checking the superclass before the interfaces. Returns null for any other Type kind,
   * including the null superclass above Object.
   */
  private static Type searchTypeVariableInHierarchy(Type currentType, TypeVariable typeVariable)
  {
    Type result = null;
    if (currentType instanceof ParameterizedType)
    {
      ParameterizedType parameterizedType = (ParameterizedType) currentType;

      // Reaching the declaring class through a parameterized use, e.g. A<String>, gives the actual
      // argument at the variable's position.
      if (parameterizedType.getRawType().equals(typeVariable.getGenericDeclaration()))
      {
        // Position among the declaration's type parameters, e.g. V in Map<K,V> is 1.
        int pos = ArrayUtils.indexOf(typeVariable.getGenericDeclaration().getTypeParameters(), typeVariable);
        Type type = parameterizedType.getActualTypeArguments()[pos];
        return type;
      }
      
      Class rawType = (Class)parameterizedType.getRawType();
      
      result = searchTypeVariableInHierarchy(rawType.getGenericSuperclass(), typeVariable);
      
      if (result == null)
      {
        Type[] genericInterfaces = rawType.getGenericInterfaces();
        for (int i=0; i<genericInterfaces.length && result == null; i++)
          result = searchTypeVariableInHierarchy(genericInterfaces[i], typeVariable);
      }
      
      return result;
    }
    else if (currentType instanceof Class)
    {
      Class baseClass = (Class)currentType;
      // Reaching the declaring class as a raw Class gives back the class's own type parameter, so
      // the variable stays unresolved.
      if (typeVariable.getGenericDeclaration().equals(currentType))
      {
        int pos = ArrayUtils.indexOf(typeVariable.getGenericDeclaration().getTypeParameters(), typeVariable);
        return baseClass.getTypeParameters()[pos];
      }
      
      result = searchTypeVariableInHierarchy(baseClass.getGenericSuperclass(), typeVariable);
      
      if (result == null)
      {
        Type[] genericInterfaces = baseClass.getGenericInterfaces();
        for (int i=0; i<genericInterfaces.length && result == null; i++)
          result = searchTypeVariableInHierarchy(genericInterfaces[i], typeVariable);
      }
    }
    
    return result;
  }
  
  /**
   * Checks run from most to least general: List or Collection gives ArrayList, Queue gives
   * LinkedList, Set gives HashSet, SortedSet gives TreeSet. Any other type goes through the
   * no-argument constructor, which throws InstantiationException for interfaces and abstract
   * classes.
   */
  public static Collection newCollectionInstance(Class <? extends Collection> compatibleWith) throws InstantiationException, IllegalAccessException
  {
    if (compatibleWith.isAssignableFrom(ArrayList.class))
    {
      return new ArrayList();
    }
    else if (compatibleWith.isAssignableFrom(LinkedList.class))
    {
      return new LinkedList();
    }
    else if (compatibleWith.isAssignableFrom(HashSet.class))
    {
      return new HashSet();
    }
    else if (compatibleWith.isAssignableFrom(TreeSet.class))
    {
      return new TreeSet();
    }

    return compatibleWith.newInstance();
  }
}
