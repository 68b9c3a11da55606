package com.altevio.cosmos.messaging;

/**
 * Stand-in for the host engine's messages: not the host itself.
 */
public interface Message
{
}
