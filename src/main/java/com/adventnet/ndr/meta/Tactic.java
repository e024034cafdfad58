/*
 * Built by TacticCatalog from one catalog object. id repeats the catalog key, while tacticID is a
 * separate string identifier, such as TA0010 in the tests. All four fields must be present, or
 * construction throws JSONException.
 */
package com.adventnet.ndr.meta;

import org.json.JSONObject;

/**
 * A MITRE ATT&CK tactic; its name and link are NDRI18NCatalog keys.
 */
public class Tactic
{
	private final Long id;
	private final String tacticID;
	private final String name;
	private final String link;

	public Tactic(JSONObject json)
	{
		id = json.getLong("ID"); //No I18N
		tacticID = json.getString("TACTIC_ID"); //No I18N
		name = json.getString("NAME"); //No I18N
		link = json.getString("LINK"); //No I18N
	}

	public Long getId()
	{
		return id;
	}

	public String getTacticID()
	{
		return tacticID;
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
