/*
 * Checked exception that can carry location details about a faulty configuration: the file path,
 * the dom4j element involved and a line number. Each detail is set after construction through its
 * setter, except the element, which the three-argument constructor can also set.
 */
package com.raltetix.fpm.admin.config;

import org.dom4j.Element;

/**
 * Eccezione lanciata quando la configurazione di un componente non è corretta.
 */
public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = -3067257514416655560L;

    /**
     * Null until setConfigFilePath is called, because no constructor sets it.
     */
    private String configFilePath_;
    private Element configElement_;
    /**
     * -1 marks that no line number has been given, and it stays that way until setLineNumber is
     * called.
     */
    private int lineNumber_=-1;

    public ConfigurationException()
	{
        
    }

    public ConfigurationException(String message,Throwable cause)
    {
        super(message,cause);
    }
    

    public ConfigurationException(String message,Throwable cause,Element configElement)
    {
        super(message, cause);
        setConfigElement(configElement);
    }

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }

    public Element getConfigElement()
    {
        return configElement_;
    }

    public void setConfigElement(Element configElement)
    {
       configElement_ = configElement;
    }

    public int getLineNumber()
    {
        return lineNumber_;
    }

    public void setLineNumber(int lineNumber)
    {
        lineNumber_ = lineNumber;
    }

    public String getConfigFilePath()
    {
        return configFilePath_;
    }

    public void setConfigFilePath(String configFilePath)
    {
        this.configFilePath_ = configFilePath;
    }
}
