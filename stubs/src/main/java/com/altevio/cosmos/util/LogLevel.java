package com.altevio.cosmos.util;

/**
 * Stand-in for the host engine's log levels: not the host itself.
 */
public enum LogLevel
{
  LT_ERROR
}
