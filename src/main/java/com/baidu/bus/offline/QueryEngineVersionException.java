/*
 * Subtype of QueryEngineException that adds nothing beyond its message.
 */
package com.baidu.bus.offline;

public class QueryEngineVersionException extends QueryEngineException
{
  public QueryEngineVersionException(String message)
  {
    super(message);
  }
}
