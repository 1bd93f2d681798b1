/*
 * Records which named parameters an object lacks, keeping the missing names and the object's
 * class. All constructors funnel into the one taking a class. getMessage appends the missing set
 * either to the caller's message or to a default naming the class, and getLocalizedMessage returns
 * the same text.
 */
package com.raltetix.fpm.admin.config;

import java.util.Set;

public class MissingRequiredParametersException extends ConfigurationException {

	private static final long serialVersionUID = 879450645213048L;

	private Set<String> missingParams_;
	private Class target_;
	
	public MissingRequiredParametersException(String message, Set<String> missingParams, Object target) {
		this(message, missingParams, target.getClass());
	}
	public MissingRequiredParametersException(
			Set<String> missingParams, Object target) {
		this(null, missingParams, target.getClass());
	}
	public MissingRequiredParametersException(
			Set<String> missingParams, Class targetClass) {
		this(null, missingParams, targetClass);
	}
	public MissingRequiredParametersException(String message, Set<String> missingParams, Class targetClass) {
		super(message);
		missingParams_ = missingParams;
		target_ = targetClass;
	}
	
	public Set<String> getMissingParams() {
		return missingParams_;
	}
	
	@Override
	public String getMessage() {
		if (super.getMessage() != null ) {
			return super.getMessage() + " " + missingParams_;
		}
		// Used only when no message was given; target_ prints through Class.toString, so this
		// reads like "...instance of class com.x.Foo: [a, b]".
		return "Required parameters missing for an instance of " + target_ + ": " + missingParams_;
	}
	
	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
}
