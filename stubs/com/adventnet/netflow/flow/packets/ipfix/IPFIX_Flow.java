package com.adventnet.netflow.flow.packets.ipfix;

import com.adventnet.netflow.flow.packets.V9_Flow;

/**
 * Stand-in for the host's IPFIX record, which carries the same fields as v9. Translator tests
 * for it before V9_Flow.
 */
public class IPFIX_Flow extends V9_Flow
{
}
