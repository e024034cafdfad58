/*
 * A lock-free pool of NDRFlow objects: translatelets poll it for a flow, and the caller offers the
 * flow back when it is done. Clearing on return matters because translatelets add some fields only
 * under conditions, so without it a stale SRCZONE or DSTZONE from an earlier flow would survive.
 */
package com.adventnet.ndr.engine;

import com.adventnet.ndr.data.NDRFlow;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the flows that processing is done with, emptied, so that the translatelets reuse them
 * instead of building new ones.
 */
public class NDRProcessor
{
	private static final NDRProcessor INSTANCE = new NDRProcessor();
	private final ConcurrentLinkedQueue<NDRFlow> processedRecords = new ConcurrentLinkedQueue<NDRFlow>();

	private NDRProcessor() {}

	public static NDRProcessor getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A processed flow, emptied, or null when none waits.
	 */
	public NDRFlow getProcessedRecord()
	{
		return processedRecords.poll();
	}

	/**
	 * Hands back a flow once it is processed; it is emptied here.
	 */
	public void addProcessedRecord(NDRFlow flow)
	{
		// The caller must not touch the flow after this call, because another thread may already
		// have taken it from the pool.
		flow.clear();
		processedRecords.offer(flow);
	}
}
