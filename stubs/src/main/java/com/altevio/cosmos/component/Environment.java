// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.component;

import java.util.HashMap;
import java.util.Map;

import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.util.LogLevel;

/**
 * Stand-in for the host engine's environment of a component: not the host
 * itself. It keeps the options, the option metadata and the last error, and
 * tells the component of each option set. No licence is ever granted here.
 */
public class Environment
{
  private final Map options = new HashMap();
  private final Map metadata = new HashMap();
  private InvokerComponentBase component = null;
  private String lastErrorMessage = null;

  /**
   * Host side: the component that this environment belongs to.
   */
  public void setComponent(InvokerComponentBase component)
  {
    this.component = component;
  }

  /**
   * Host side: store an option and tell the component of the change.
   */
  public void setOption(String name, String value)
  {
    options.put(name, value);
    if (component != null)
      component.environmentChanged(new EnvironmentChangeEvent(name, value));
  }

  public String getOption(String name)
  {
    return (String)options.get(name);
  }

  public OptionMetadata getOptionMetadata(String name, String group)
  {
    return (OptionMetadata)metadata.get(group + "/" + name);
  }

  public OptionMetadata defineOptionMetadata(String name, int type, String group)
  {
    OptionMetadata omd = new OptionMetadata();
    metadata.put(group + "/" + name, omd);
    return omd;
  }

  public void removeOptionMetadata(String name, String group)
  {
    metadata.remove(group + "/" + name);
  }

  public void setError(LogLevel level, ErrorCode code, boolean log, String message)
  {
    lastErrorMessage = message;
  }

  /**
   * Host side: the message of the last error set, or null.
   */
  public String getLastErrorMessage()
  {
    return lastErrorMessage;
  }

  /**
   * The licence server is not part of this stand-in: every key is refused.
   */
  public long getLicenseValue(String key)
  {
    return 0;
  }
}
