/*
 * Maps a Java enum to one database column for Hibernate. The column holds the constant's ordinal
 * when the columnType parameter is INTEGER, and the constant's name as VARCHAR otherwise.
 * setParameterValues must run first, because the enum class and the name-or-ordinal choice both
 * come from it. nullSafeGet, nullSafeSet and the XML and SQL-literal conversions all branch on
 * that choice. Constants are treated as immutable, so the copy, cache and merge hooks return the
 * same object.
 */
package com.raltetix.utils.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.EnhancedUserType;
import org.hibernate.usertype.ParameterizedType;

public class EnumUserType implements EnhancedUserType, ParameterizedType
{
  /**
   * Loaded from the enumClassName parameter. It resolves names through Enum.valueOf and ordinals
   * through getEnumConstants.
   */
  private Class<Enum> enumClass;
  private boolean useName;
  /**
   * Written in place of null in ordinal mode, and read back as null, so -1 never maps to a
   * constant.
   */
  private final int ORDINAL_FOR_NULL = -1;

  public void setParameterValues(Properties parameters)
  {
    // Both parameters are required: if a property is absent, getProperty returns null and trim
    // throws NullPointerException.
    String enumClassName = parameters.getProperty("enumClassName").trim();

    try
    {
      this.enumClass = (Class<Enum>) Class.forName(enumClassName);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new HibernateException("Enum class not found", cnfe);
    }

    // any column type other than INTEGER stores the enum by name
    String columnType = parameters.getProperty("columnType").trim();
    // equalsIgnoreCase means that "integer" also selects ordinal storage.
    this.useName = !columnType.equalsIgnoreCase("INTEGER");
  }

  public Object assemble(Serializable cached, Object owner) throws HibernateException
  {
    return cached;
  }

  public Object deepCopy(Object value) throws HibernateException
  {
    return value;
  }

  public Serializable disassemble(Object value) throws HibernateException
  {
    // Enum implements Serializable, so the constant itself is the cached form, and assemble
    // returns it unchanged.
    return (Enum) value;
  }

  public boolean equals(Object x, Object y) throws HibernateException
  {
    // Identity comparison is enough because each enum constant is a singleton; two nulls also
    // compare equal.
    if (x == y) return true;
    return false;
  }

  public int hashCode(Object x) throws HibernateException
  {
    return x.hashCode();
  }

  public boolean isMutable()
  {
    return false;
  }

  public Object replace(Object original, Object target, Object owner) throws HibernateException
  {
    return original;
  }

  public Class returnedClass()
  {
    return this.enumClass;
  }

  public int[] sqlTypes()
  {
    return new int[] { this.useName ? Types.VARCHAR : Types.INTEGER };
  }

  public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
    if (this.useName) {
      String name = resultSet.getString(names[0]);

      // wasNull is checked after the read because JDBC reports SQL NULL only then. Enum.valueOf
      // throws IllegalArgumentException for a name the enum lacks.
      return resultSet.wasNull() ? null : Enum.valueOf(this.enumClass, name);
    }

    int ordinal = resultSet.getInt(names[0]);

    // getInt returns 0 for SQL NULL, so wasNull tells that case apart from the first constant.
    // Otherwise the ordinal indexes the constants in declaration order, e.g. 2 gives the third
    // constant.
    return resultSet.wasNull() || ordinal == ORDINAL_FOR_NULL ? null : this.enumClass.getEnumConstants()[ordinal];
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index)
    throws HibernateException, SQLException
  {
    if (this.useName) {
      // String values are accepted and resolved through Enum.valueOf, which checks the name before
      // it is written.
      if (value == null)
        st.setNull(index, Types.VARCHAR);
      else if (value instanceof String)
        st.setString(index, Enum.valueOf(this.enumClass, (String)value).name());
      else
        st.setString(index, ((Enum) value).name());
    }
    else
    {
      // Null is stored as ORDINAL_FOR_NULL rather than SQL NULL, so the column holds -1 for a
      // missing value.
      if (value == null)
        st.setInt(index, ORDINAL_FOR_NULL);
      else if (value instanceof String)
        st.setInt(index, Enum.valueOf(this.enumClass, (String)value).ordinal());
      else
        st.setInt(index, ((Enum) value).ordinal());
    }
  }

  public Object fromXMLString(String xmlValue)
  {
    if (this.useName) {
      return Enum.valueOf(this.enumClass, xmlValue);
    }
    // The XML text is an ordinal, e.g. "1" selects the second declared constant.
    int ordinal = Integer.parseInt(xmlValue);

    return this.enumClass.getEnumConstants()[ordinal];
  }

  public String objectToSQLString(Object value)
  {
    value = getEnumValue(value);

    // Names are single-quoted to form an SQL string literal, e.g. 'RED', while ordinals are
    // emitted bare, e.g. 0.
    return this.useName ? '\'' + ((Enum) value).name() + '\'' : String.valueOf(((Enum) value).ordinal());
  }

  public String toXMLString(Object value)
  {
    value = getEnumValue(value);
    return this.useName ? ((Enum) value).name() : String.valueOf(((Enum) value).ordinal());
  }

  /**
   * Constants pass through and strings are looked up by name. Anything else is returned unchanged,
   * and the caller then casts it to Enum.
   */
  private Object getEnumValue(Object value)
  {
    if (this.enumClass.isInstance(value))
      return value;
    if (value instanceof String) {
      String stringValue = (String)value;
      return Enum.valueOf(this.enumClass, stringValue);
    }

    return value;
  }
}
