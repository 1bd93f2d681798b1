package com.raltetix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents a bundle of
 * function usable into the EL context.
 * 
 * It is to be considered as a singleton
 * 
 */
public class ELContextFunctions
{
	/**
	 * Singleton instance
	 */
	private static ELContextFunctions instance_;

	/**
	 * Get singleton instance
	 * 
	 * @return
	 */
	public static ELContextFunctions getInstance()	
	{
		if (instance_ == null)
			instance_ = new ELContextFunctions();

		return instance_;
	}

	/**
	 * Private constructor for a singleton
	 *
	 */
	private ELContextFunctions() {
	}
	
	/**
	 * Get a java.util.Date object representing
	 * the current date
	 * 
	 * @return
	 */
	public Date getToday() {
		return new Date();
	}


	/**
	 * Formats the current date with the provided pattern and returns it
	 * as a string
	 * 
	 * @param pattern
	 * @return
	 */
	public String getFormattedDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
