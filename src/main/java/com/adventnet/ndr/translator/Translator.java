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
	private static Translator trnslatorOne = null;
	private static Translatelet ipfixTranslatlet = null;
	private static Translatelet v9Translatlet = null;
	private static Translatelet v5Translatlet = null;
	private static Translatelet sFlowTranslatlet = null;
	private static Translatelet wlcFlowTranslatlet = null;

	/**
	 * One translatelet per format is built at class load and shared by all callers, so their
	 * counters are totals across every call.
	 */
	static
	{
		trnslatorOne = new Translator();
		ipfixTranslatlet = new IpFixTranslatelet();
		v9Translatlet = new NFv9Translatelet();
		v5Translatlet = new NFv5Translatelet();
		sFlowTranslatlet = new SFlowTranslatelet();
		wlcFlowTranslatlet = new WlcFlowTranslatlet();
	}
	
	private Translator() {}
	
	public static Translator getInstance()
	{
		return trnslatorOne;
	}
	
	/**
	 * Returns null for null input, for an unsupported type, or when the translatelet drops the
	 * record.
	 */
	public NDRFlow translate(Object rawdata)
	{
		Translatelet translatelet = getTranslatelet(rawdata);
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
		// The first matching type wins; a type extending another listed type must be tested before
		// it.
		if (rawdata instanceof IPFIX_Flow)
		{
			return ipfixTranslatlet;
		}
		else if (rawdata instanceof V9_Flow)
		{
			return v9Translatlet;
		}
		else if (rawdata instanceof V5_Flow)
		{
			return v5Translatlet;
		}
		else if (rawdata instanceof SFlowSample)
		{
			return sFlowTranslatlet;
		}
		else if (rawdata instanceof WlcFlow)
		{
			return wlcFlowTranslatlet;
		}
		return null;
	}
	
	/**
	 * Appends one line per format with its dropped and translated counts.
	 */
	public void getLoggingValues(StringBuilder sb)
	{
		sb.append("IpFixTranslatelet flowsDropped = ").append(ipfixTranslatlet.getFlowsDropped()).append(", flowsTranslated=").append(ipfixTranslatlet.getFlowsTranslated()).append("\n");
		sb.append("NFv9Translatelet flowsDropped = ").append(v9Translatlet.getFlowsDropped()).append(", flowsTranslated=").append(v9Translatlet.getFlowsTranslated()).append("\n");
		sb.append("NFv5Translatelet flowsDropped = ").append(v5Translatlet.getFlowsDropped()).append(", flowsTranslated=").append(v5Translatlet.getFlowsTranslated()).append("\n");
		sb.append("SFlowTranslatelet flowsDropped = ").append(sFlowTranslatlet.getFlowsDropped()).append(", flowsTranslated=").append(sFlowTranslatlet.getFlowsTranslated()).append("\n");
		sb.append("WlcFlowTranslatelet flowsDropped = ").append(wlcFlowTranslatlet.getFlowsDropped()).append(", flowsTranslated=").append(wlcFlowTranslatlet.getFlowsTranslated()).append("\n");		
	}
}
