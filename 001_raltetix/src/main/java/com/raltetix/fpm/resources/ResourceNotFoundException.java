/*
 * Checked exception with only a message, for a resource that cannot be found.
 */
package com.raltetix.fpm.resources;

public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = -3472307935102431264L;

	public ResourceNotFoundException(String message) {
		super(message);
	}

}
