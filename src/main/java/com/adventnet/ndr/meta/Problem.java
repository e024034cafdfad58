/*
 * Built by ProblemCatalog from one catalog object. Every text field is required, so a missing one
 * throws JSONException and the catalog fails to load. Only TECHNIQUES is optional.
 */
package com.adventnet.ndr.meta;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an event reports. Its texts are NDRI18NCatalog keys; cause and mitigations hold several
 * keys, comma-separated.
 */
public class Problem
{
	private final String name;
	private final String desc;
	private final String cause;
	private final String mitigations;
	private final String helpLink;
	private final Long[] techniqueIDs;

	public Problem(JSONObject json)
	{
		name = json.getString("NAME"); //No I18N
		desc = json.getString("DESC"); //No I18N
		cause = json.getString("CAUSE"); //No I18N
		mitigations = json.getString("MITIGATIONS"); //No I18N
		helpLink = json.getString("HELP_LINK"); //No I18N
		JSONArray techniques = json.optJSONArray("TECHNIQUES"); //No I18N
		// A missing TECHNIQUES array gives null, not an empty array, and StreamCatalog checks for
		// that. JSON numbers of any type are converted with longValue, which truncates fractions.
		techniqueIDs = techniques == null ? null : techniques.toList().stream().map(id -> ((Number)id).longValue()).toArray(Long[]::new);
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getCause()
	{
		return cause;
	}

	public String getMitigations()
	{
		return mitigations;
	}

	public String getHelpLink()
	{
		return helpLink;
	}

	public Long[] getTechniqueIDs()
	{
		return techniqueIDs;
	}
}
