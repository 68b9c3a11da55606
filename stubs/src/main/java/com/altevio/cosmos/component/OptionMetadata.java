// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.component;

/**
 * Stand-in for the host engine's description of a component option: not the host itself.
 */
public class OptionMetadata
{
  private String alias = null;
  private String description = null;

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }
}
