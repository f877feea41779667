package com.allavik.util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Simple bean that represents a Name, Value Pair
 * 
 */
public class Nvp
{
	/** Character used as delimeter between name and value of an NVP */
	public static final char NVP_DELIMETER = '=';

	/** NVP Name */
	private String name;
	/** NVP Value */
	private Object value;

	/**
	 * Constructor
	 */
	public Nvp(final String name, final Object value)
	{
		setName(name);
		setValue(value);
	}

	/**
	 * Gets the NVP Name
	 * 
	 * @return name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the NVP Name
	 * @param name
	 */
	public void setName(final String name)
	{
		this.name = name;
	}

	/**
	 * Gets the value
	 * 
	 * @return value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Sets the value
	 * 
	 * @param value
	 */
	public void setValue(final Object value)
	{
		this.value = value;
	}

	/**
	 * Factory method to create an NVP from a NVP String
	 * 
	 * @param strNvp
	 * @return Nvp
	 */
	public static Nvp load(final String strNvp)
	{
		String name = null;
		String value = null;
		final int nvpSplit = strNvp.indexOf(Nvp.NVP_DELIMETER);
		if (nvpSplit > 0)
		{
			name = strNvp.substring(0, nvpSplit).trim();
			value = strNvp.substring(nvpSplit + 1);
		}

		return new Nvp(name, value);
	}

	/**
	 * Character used to delimit NVPs when decoding is '\n'
	 */
	public static char getDecodingDelimiter()
	{
		return Constants.CHAR_NEWLINE;
	}

	/**
	 * Loads the Name Value Pair Strings and converts into a Vector of NVP objects.
	 */
	public static Vector<Nvp> loadMany(final String string) throws UnsupportedEncodingException
	{
		Vector<Nvp> nvps = new Vector<Nvp>();
		if (string.length() > 1)
		{
			String[] s = string.split("\n");
			for (int i = 0; i < s.length; i++)
			{
				nvps.addElement(Nvp.load(s[i]));
			}
			return nvps;

		}
		else
		{
			return nvps;
		}
	}
}
