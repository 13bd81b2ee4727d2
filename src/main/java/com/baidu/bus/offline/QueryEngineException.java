/*
 * Checked exception that carries only a text message.
 */
package com.baidu.bus.offline;

public class QueryEngineException extends Exception
{
  public QueryEngineException(String message)
  {
    super(message);
  }
}
