/*
 * Built by TechniqueCatalog from one catalog object. tactic holds the numeric ID of a Tactic,
 * which StreamCatalog compares against the tactic IDs it is asked about. All four fields must be
 * present, or construction throws JSONException.
 */
package com.adventnet.ndr.meta;

import org.json.JSONObject;

/**
 * A MITRE ATT&CK technique of one tactic; its name and link are NDRI18NCatalog keys.
 */
public class Technique
{
	private final Long id;
	private final Long tactic;
	private final String name;
	private final String link;

	public Technique(JSONObject json)
	{
		id = json.getLong("ID"); //No I18N
		tactic = json.getLong("TACTIC"); //No I18N
		name = json.getString("NAME"); //No I18N
		link = json.getString("LINK"); //No I18N
	}

	public Long getId()
	{
		return id;
	}

	public Long getTactic()
	{
		return tactic;
	}

	public String getName()
	{
		return name;
	}

	public String getLink()
	{
		return link;
	}
}
