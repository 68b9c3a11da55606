// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.component.util;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.messaging.Message;

/**
 * Stand-in for the host engine's base of invoker components: not the host
 * itself. The host hands each component its environment, then drives it
 * through these methods.
 */
public abstract class InvokerComponentBase
{
  private Environment environment = null;

  /**
   * Host side: hand the component its environment, which then reports option
   * changes to the component.
   */
  public void setEnvironment(Environment environment)
  {
    this.environment = environment;
    environment.setComponent(this);
  }

  public Environment getEnvironment()
  {
    return environment;
  }

  public abstract int initialize();

  public abstract int execute(Message sourceMsg, Message targetMsg);

  public abstract void environmentChanged(EnvironmentChangeEvent event);
}
