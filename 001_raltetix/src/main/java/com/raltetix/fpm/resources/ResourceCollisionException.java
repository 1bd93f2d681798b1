/*
 * Checked exception signalling a resource collision, with the four usual constructors taking a
 * message, a cause, both or neither.
 */
package com.raltetix.fpm.resources;

public class ResourceCollisionException extends Exception {


	private static final long serialVersionUID = 2116821413966372131L;

	public ResourceCollisionException() {
		super();
	}

	public ResourceCollisionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ResourceCollisionException(String message) {
		super(message);
	}

	public ResourceCollisionException(Throwable cause) {
		super(cause);
	}

}
