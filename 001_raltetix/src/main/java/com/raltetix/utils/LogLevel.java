package com.raltetix.utils;

import org.apache.log4j.Priority;

/**
 * This enumeration defines log levels
 * 
 *
 */
public enum LogLevel {

	DEBUG (Priority.DEBUG),		// debug level (most verbose)	
	INFO (Priority.INFO),			// informational	
	WARN (Priority.WARN), 			// warnings	
	ERROR (Priority.ERROR), 		// just errors	
	FATAL (Priority.FATAL); 		// fatal errors (least verbose)	
	
	private Priority log4jLevel_ = Priority.DEBUG;
	
	/**
	 * Construct a level with an associated log4j priority.
	 * 
	 * @param log4jLevel
	 */
	LogLevel(Priority log4jLevel){
		log4jLevel_ = log4jLevel;
	}
		
	/**
	 * @return the log4j's priority associated with this level
	 */
	public Priority getLog4jLevel(){
		return log4jLevel_;
	}
	
}
