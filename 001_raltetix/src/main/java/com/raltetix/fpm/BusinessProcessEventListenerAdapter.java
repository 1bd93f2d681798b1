/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.raltetix.fpm;

public class BusinessProcessEventListenerAdapter
{
}
