// Stand-in for the host integration engine's API, see README.md: not the host itself.
package com.altevio.cosmos.messaging;

/**
 * Stand-in for the host engine's messages: not the host itself.
 */
public interface Message
{
}
