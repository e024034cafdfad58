/*
 * Built by StreamCatalog from one catalog object. All five fields are required numbers, so getLong
 * throws JSONException if one is missing. The rule, context and problem IDs link the stream to the
 * catalog's other sections.
 */
package com.adventnet.ndr.meta;

import org.json.JSONObject;

/**
 * A detection stream: one rule on one resource context, reporting one problem.
 */
public class Stream
{
	private final Long ruleID;
	private final Long context;
	private final Long problemID;
	private final Long offenderVictimType;
	private final Long aggregationType;

	public Stream(JSONObject json)
	{
		ruleID = json.getLong("RULE_ID"); //No I18N
		context = json.getLong("RESOURCE_CONTEXT_ID"); //No I18N
		problemID = json.getLong("PROBLEM_ID"); //No I18N
		offenderVictimType = json.getLong("OFFENDER_VICTIM_TYPE"); //No I18N
		aggregationType = json.getLong("AGGREGATION_TYPE"); //No I18N
	}

	public Long getRuleID()
	{
		return ruleID;
	}

	public Long getContext()
	{
		return context;
	}

	public Long getProblemID()
	{
		return problemID;
	}

	/**
	 * 1 when the offender is the flow's source and the victim its destination; else the reverse.
	 */
	public Long getOffenderVictimType()
	{
		return offenderVictimType;
	}

	/**
	 * 1 VOLUME, 2 PACKET, else FLOW.
	 */
	public Long getAggregationType()
	{
		return aggregationType;
	}
}
