/*
 * Routes each raw flow object to the translatelet for its format and returns the resulting
 * NDRFlow. It returns null for null or unrecognized input. One Translator and one translatelet per
 * format are built in the static initializer, so every caller of getInstance shares the same
 * instances and their counters. getLoggingValues reports those counters, one line per format.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.WlcFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.sflow.SFlowSample;

/**
 * Whenever a new flow format is added, add a translatelet for the flow format and map it in getTranslatelet.
 */
public class Translator
{
	private static Translator translator = null;
	private static Translatelet ipfixTranslatelet = null;
	private static Translatelet v9Translatelet = null;
	private static Translatelet v5Translatelet = null;
	private static Translatelet sFlowTranslatelet = null;
	private static Translatelet wlcFlowTranslatelet = null;

	/**
	 * Everything is built when the class loads, so getInstance never returns null and each format
	 * has exactly one translatelet.
	 */
	static
	{
		translator = new Translator();
		ipfixTranslatelet = new IpFixTranslatelet();
		v9Translatelet = new NFv9Translatelet();
		v5Translatelet = new NFv5Translatelet();
		sFlowTranslatelet = new SFlowTranslatelet();
		wlcFlowTranslatelet = new WlcFlowTranslatelet();
	}
	
	private Translator() {}
	
	public static Translator getInstance()
	{
		return translator;
	}
	
	public NDRFlow translate(Object rawdata)
	{
		Translatelet translatelet = getTranslatelet(rawdata);
		// Null or unrecognized input returns null without changing any counter.
		if(translatelet == null)
		{
			// LET IT BE NULL
			return null;
		}
		return translatelet.translate(rawdata);
	}
	
	private Translatelet getTranslatelet(Object rawdata)
	{
		if(rawdata == null)
		{
			return null;
		}
		// The first matching check wins, so this order decides which translatelet handles an
		// object that is an instance of more than one of these types.
		if (rawdata instanceof IPFIX_Flow)
		{
			return ipfixTranslatelet;
		}
		else if (rawdata instanceof V9_Flow)
		{
			return v9Translatelet;
		}
		else if (rawdata instanceof V5_Flow)
		{
			return v5Translatelet;
		}
		else if (rawdata instanceof SFlowSample)
		{
			return sFlowTranslatelet;
		}
		else if (rawdata instanceof WlcFlow)
		{
			return wlcFlowTranslatelet;
		}
		return null;
	}
	
	public void getLoggingValues(StringBuilder sb)
	{
		// Appends one line per translatelet with its running drop and translate counts; sb must
		// not be null.
		sb.append("IpFixTranslatelet flowsDropped = ").append(ipfixTranslatelet.getFlowsDropped()).append(", flowsTranslated=").append(ipfixTranslatelet.getFlowsTranslated()).append("\n");
		sb.append("NFv9Translatelet flowsDropped = ").append(v9Translatelet.getFlowsDropped()).append(", flowsTranslated=").append(v9Translatelet.getFlowsTranslated()).append("\n");
		sb.append("NFv5Translatelet flowsDropped = ").append(v5Translatelet.getFlowsDropped()).append(", flowsTranslated=").append(v5Translatelet.getFlowsTranslated()).append("\n");
		sb.append("SFlowTranslatelet flowsDropped = ").append(sFlowTranslatelet.getFlowsDropped()).append(", flowsTranslated=").append(sFlowTranslatelet.getFlowsTranslated()).append("\n");
		sb.append("WlcFlowTranslatelet flowsDropped = ").append(wlcFlowTranslatelet.getFlowsDropped()).append(", flowsTranslated=").append(wlcFlowTranslatelet.getFlowsTranslated()).append("\n");		
	}
}
