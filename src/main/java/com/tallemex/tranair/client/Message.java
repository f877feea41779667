/*
 * Encodes and decodes a pipe-separated text message made of a hexadecimal id, a Command name, then
 * zero or more data fields. The string constructor parses the format that toString produces, and
 * isDataOk treats the first data field as a status.
 */
package com.tallemex.tranair.client;

import java.util.Locale;
import java.util.StringTokenizer;

public class Message
{
  public static final String DATA_FAIL = "Fail";
  private static final String DATA_OK = "Ok";
  public static final String SEPARATOR = "|";
  private static final String[] NO_DATA = new String[0];

  private int id;
  private Command command;
  private String[] data;

  public Message(int id, Command command, String... data)
  {
    if (command == null)
    {
      throw new NullPointerException();
    }
    for (String s : data)
    {
      if (s == null)
      {
        throw new NullPointerException();
      }
    }
    this.id = id;
    this.command = command;
    this.data = data;
  }

  public Message(String message)
  {
    // StringTokenizer merges adjacent separators, so an empty data field disappears and the fields
    // after it shift down by one.
    StringTokenizer st = new StringTokenizer(message, SEPARATOR);
    int count = st.countTokens();
    if (count < 2)
    {
      throw new IllegalArgumentException();
    }
    // The id is read as hex, so "1F|ACCPT" gives id 31. Bad hex throws NumberFormatException, and
    // an unknown command name makes valueOf throw IllegalArgumentException.
    id = Integer.parseInt(st.nextToken(), 16);
    command = Command.valueOf(st.nextToken());

    if (count == 2)
    {
      data = NO_DATA;
    }
    else
    {
      data = new String[count - 2];
      for (int i = 0; st.hasMoreTokens(); i++)
      {
        data[i] = st.nextToken();
      }
    }
  }

  public int getId()
  {
    return id;
  }

  public Command getCommand()
  {
    return command;
  }

  public int getDataLength()
  {
    return data.length;
  }

  public String getData(int i)
  {
    return data[i];
  }

  public String getIdAsHexString()
  {
    // Writes the id in uppercase hex, so id 31 becomes "1F" and the string constructor can read it
    // back.
    return Integer.toHexString(id).toUpperCase(Locale.US);
  }

  public boolean isDataOk()
  {
    // Returns false when there is no data, instead of indexing an empty array.
    return data.length > 0 && data[0].equals(DATA_OK);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getIdAsHexString()).append(SEPARATOR);
    sb.append(command);

    for (String s : data)
    {
      sb.append(SEPARATOR).append(s);
    }

    return sb.toString();
  }
}
