package com.raltetix.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The following class is used to gather configuration parameters
 *
 */
public class ConfigParams {

	/**
	 *	this is the name of the properties file for FPM
	 */
	public static final String FPM_PROPERTIES_FILE_NAME="fpm_params.properties";

	private static final Logger logger_=Logger.getLogger(ConfigParams.class);

	private static ConfigParams instance_;

	// utility class holding FPM params
	private Properties properties_=new Properties();


	/**
	 * Obtain an instance of this class (not thread safe!)
	 * 
	 * @return
	 */
	public static ConfigParams getInstance ()	{

		if (instance_==null)
			instance_=new ConfigParams();

		return instance_;
	}

	/**
	 * Private constructor
	 *
	 */
	private ConfigParams ()	{

		try	{
			// check whether we can create a stream
			// from a file
			InputStream in=new FileInputStream(
					FPM_PROPERTIES_FILE_NAME);
			try	{
				properties_.load(in);
			}	finally {
				in.close();
			}
			
			return;
		}	catch (FileNotFoundException exc)	{
			logger_.debug(
					"Unable to load file '"+FPM_PROPERTIES_FILE_NAME+"'",
					exc);
		}	catch (IOException ioExc)	{
			logger_.debug(
					"Unable to load file '"+FPM_PROPERTIES_FILE_NAME+"'",
					ioExc);
		}



		// check whether the resource is in the classpath
		InputStream in=ConfigParams.class.getResourceAsStream(
				"/"+FPM_PROPERTIES_FILE_NAME);
		if (in!=null)
			try	{
				properties_.load(in);
				in.close();
				return;
			}	catch (IOException exc)	{
				logger_.debug(
						"Unable to load resource '/"+FPM_PROPERTIES_FILE_NAME +
						"'",	exc);
			}


		logger_.warn("Resource '/"+FPM_PROPERTIES_FILE_NAME +
				"' was not found neither in classpath nor in the working " +
				"directory, configuration properties may not be found");
	}

	public String getProperty (final String key)	{
		return properties_.getProperty(key);
	}


	public Properties getProperties() {
		return properties_;
	}
}
