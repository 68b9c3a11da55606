// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.messaging;

/**
 * Stand-in for the host engine's text message: not the host itself.
 */
public class TextMessage implements Message
{
  private String text = null;

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }
}
