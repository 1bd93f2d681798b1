/*
 * Configuration exception that records which parameter name and target class it concerns. Its
 * message always starts with these two and appends the superclass message when that is non-null.
 */
package com.raltetix.fpm.admin.config;

public class UnrecognizedParameterException extends ConfigurationException {

	private static final long serialVersionUID = 8701321054680L;
	
	private String parameterName_;
	private Class targetClass_;
	

	public UnrecognizedParameterException(String parameterName,
			Class targetClass) {
		parameterName_ = parameterName;
		targetClass_ = targetClass;
	}
	

	public UnrecognizedParameterException(String message, String parameterName,
			Class targetClass) {
		super(message);
		this.parameterName_ = parameterName;
		this.targetClass_ = targetClass;
	}
	
	
	public UnrecognizedParameterException(String message, String parameterName,
			Class targetClass, Throwable reason) {
		super(message, reason);
		this.parameterName_ = parameterName;
		this.targetClass_ = targetClass;
	}


	public String getParameterName() {
		return parameterName_;
	}
	
	public String getMessage() {
		// targetClass_ must be non-null here, since getName is called on it.
		String message =  "Unrecognized parameter "+parameterName_+" for an instance of " + targetClass_.getName();
		if (super.getMessage() != null ) {
			message = message + "\n" + super.getMessage();
		}
		return message;
	}
	
	/** The message given to the constructor */
	protected String getDetailMessage() {
		return super.getMessage();
	}
	
	/**
	 * Returns the localized message alone, without the class name that Throwable.toString would
	 * add. ParameterTypeMismatchException overrides getLocalizedMessage and so changes this text.
	 */
	public String toString() {
		return getLocalizedMessage();
	}
	
	public Class getTargetClass() {
		return targetClass_;
	}
}
