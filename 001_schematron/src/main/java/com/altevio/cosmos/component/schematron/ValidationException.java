package com.altevio.cosmos.component.schematron;

/**
 * Exception thrown whenever a Schematron operation
 * cannot complete.
 */
class ValidationException extends Exception
{
  public ValidationException(String message)
  {
    super(message);
  }

  /**
   * Keeps the cause so the underlying stack trace is not lost.
   */
  public ValidationException(String message, Throwable source)
  {
    super(message, source);
  }
}
