/*
 * Per-format contract: translate raw data, report drop and translate counts.
 */
package com.adventnet.ndr.translator;

import com.adventnet.ndr.data.NDRFlow;

public interface Translatelet
{
	public NDRFlow translate(Object rawdata);
	
	public long getFlowsDropped();
	public long getFlowsTranslated();
}
