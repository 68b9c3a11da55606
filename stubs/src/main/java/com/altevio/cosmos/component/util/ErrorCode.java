// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.component.util;

/**
 * Stand-in for the host engine's return codes: not the host itself.
 */
public enum ErrorCode
{
  ERR_OK(0),
  ERR_INVALID(1),
  ERR_READERR(2),
  ERR_LICENSING(3);

  private final int value;

  ErrorCode(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
}
