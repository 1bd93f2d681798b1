/*
 * Exception carrying a parameter name and a target class. Its localized message, which the
 * superclass's toString returns, is worded differently from the inherited getMessage.
 */
package com.raltetix.fpm.admin.config;

public class ParameterTypeMismatchException extends
		UnrecognizedParameterException {

	private static final long serialVersionUID = 5457374767956847295L;

	public ParameterTypeMismatchException(String parameterName, Class targetClass) {
		super(parameterName, targetClass);
	}

	public ParameterTypeMismatchException(String message, String parameterName, Class targetClass, Throwable reason) {
		super(message, parameterName, targetClass, reason);
	}

	public ParameterTypeMismatchException(String message, String parameterName, Class targetClass) {
		super(message, parameterName, targetClass);
	}
	
	/**
	 * Name "timeout", Integer.class and detail "bad number" give "Parameter 'timeout' for an
	 * instance of class java.lang.Integer: bad number". The "class " prefix comes from
	 * Class.toString.
	 */
	public String getLocalizedMessage() {
		String result = "Parameter '"+getParameterName()+"' for an instance of " + getTargetClass();
		if (getDetailMessage() != null) {
			result += ": " + getDetailMessage();
		}
		return result;
	}

}
