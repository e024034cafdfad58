package com.adventnet.netflow.flow.packets;

/**
 * Stand-in for the host's NetFlow v9 record, which carries the same counters as v5. Translator
 * tests for it before V5_Flow.
 */
public class V9_Flow extends V5_Flow
{
}
