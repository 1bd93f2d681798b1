/*
 * Two-value outcome of an execution: succeeded or failed.
 */
package com.raltetix.fpm;

public enum ExecutionResult
{
	SUCCEEDED,
	FAILED
}
