/*
 * Names the three run states: started, stopped and paused.
 */
package com.raltetix.fpm.process;

public enum ExecutionState {

	STARTED, STOPPED, PAUSED;
}
