/*
 * Checked exception carrying a message and, optionally, a stack trace supplied as strings.
 * getStringStackTrace returns that trace, which is null unless the two-argument constructor set
 * it.
 */
package com.allavik.util;

/**
 * Standard Roam Data exception object.
 */
public class RoamException extends Exception
{
	private static final long serialVersionUID = -7567381788922068907L;
	
	private String[] backtrace;
	
	public RoamException()
	{
		super();
	}
	
	public RoamException(final String msg)
	{
		super(msg);
	}
	
	public RoamException(final String msg, final String[] trace)
	{
		this(msg);
		backtrace = trace;
	}
	
	public String[] getStringStackTrace()
	{
		return backtrace;
	}
}
