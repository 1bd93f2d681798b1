/*
 * Date format that accepts config values with seconds, with minutes only or with the date only,
 * trying patterns from most to least detailed.
 */
package com.raltetix.fpm.admin.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigParamDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 946334812040012340L;

	private String[] patterns_ = new String[]{"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd"};
	
	@Override
	public Date parse(String text) throws ParseException
	{
		ParseException exception = null;
		
		for(String pattern : patterns_)
		{
			try
			{
				super.applyPattern(pattern);
				Date date = super.parse(text);
				// Restores the full pattern after a successful parse, so later formatting includes
				// seconds.
				super.applyPattern(patterns_[0]);
				return date;
			}
			catch(ParseException exc)
			{
				exception = exc;
			}
		}
		throw exception;
	}
}
