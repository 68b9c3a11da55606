// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.util;

/**
 * Stand-in for the host engine's log levels: not the host itself.
 */
public enum LogLevel
{
  LT_ERROR
}
