/*
 * Holds the catalog's streams in file order and answers which rules belong to a context, to a set
 * of tactics or to a set of problems. A tactic query walks from each stream to its problem through
 * ProblemCatalog, then to each of that problem's techniques through TechniqueCatalog, and compares
 * each technique's tactic ID.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.meta.Problem;
import com.adventnet.ndr.meta.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class StreamCatalog
{
	private static final StreamCatalog INSTANCE = new StreamCatalog();
	private final LinkedHashMap<Long, Stream> streams = NDRCatalogData.load("STREAM", Stream::new); //No I18N

	private StreamCatalog() {}

	public static StreamCatalog getInstance()
	{
		return INSTANCE;
	}

	public Stream get(Long streamID)
	{
		return streams.get(streamID);
	}

	/**
	 * The ids of the streams that run the rule in the context.
	 */
	public Long[] getStreamForRule(Long ruleID, Long contextID)
	{
		// Unlike the other two queries, this one returns an empty array, not null, when nothing
		// matches.
		ArrayList<Long> streamIDs = new ArrayList<Long>();
		for(Map.Entry<Long, Stream> entry : streams.entrySet())
		{
			if(entry.getValue().getRuleID().equals(ruleID) && entry.getValue().getContext().equals(contextID))
			{
				streamIDs.add(entry.getKey());
			}
		}
		return streamIDs.toArray(new Long[0]);
	}

	/**
	 * The rules whose problem has a technique of one of the tactics, or null when none has.
	 */
	public Long[] getRuleIDsForTactics(Long[] tacticIDs)
	{
		List<Long> tactics = Arrays.asList(tacticIDs);
		// The TreeSet drops repeated rule IDs and returns them in ascending order; streams of
		// rules 7, 3 and 7 give {3, 7}.
		TreeSet<Long> ruleIDs = new TreeSet<Long>();
		for(Stream stream : streams.values())
		{
			Long[] techniqueIDs = ProblemCatalog.getInstance().get(stream.getProblemID()).getTechniqueIDs();
			// A problem without a TECHNIQUES list adds nothing.
			for(Long techniqueID : techniqueIDs == null ? new Long[0] : techniqueIDs)
			{
				// List.contains compares with Long.equals, so the given IDs must equal the
				// technique's tactic as Long values.
				if(tactics.contains(TechniqueCatalog.getInstance().get(techniqueID).getTactic()))
				{
					ruleIDs.add(stream.getRuleID());
				}
			}
		}
		return ruleIDs.isEmpty() ? null : ruleIDs.toArray(new Long[0]);
	}

	/**
	 * The rules that report one of the problems, or null when none does.
	 */
	public Long[] getRuleIdsForProblems(Long[] problemIDs)
	{
		List<Long> problems = Arrays.asList(problemIDs);
		TreeSet<Long> ruleIDs = new TreeSet<Long>();
		for(Stream stream : streams.values())
		{
			if(problems.contains(stream.getProblemID()))
			{
				ruleIDs.add(stream.getRuleID());
			}
		}
		return ruleIDs.isEmpty() ? null : ruleIDs.toArray(new Long[0]);
	}
}
