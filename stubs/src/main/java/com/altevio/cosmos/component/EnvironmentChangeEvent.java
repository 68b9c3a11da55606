// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.component;

/**
 * Stand-in for the host engine's notice of an option change: not the host itself.
 */
public class EnvironmentChangeEvent
{
  private final String optionName;
  private final String newValue;

  public EnvironmentChangeEvent(String optionName, String newValue)
  {
    this.optionName = optionName;
    this.newValue = newValue;
  }

  public String getOptionName()
  {
    return optionName;
  }

  public String getNewValue()
  {
    return newValue;
  }
}
