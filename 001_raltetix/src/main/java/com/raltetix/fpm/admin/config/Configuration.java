/*
 * Declares an empty class that holds no fields, state or methods.
 */
package com.raltetix.fpm.admin.config;

public class Configuration
{
}
