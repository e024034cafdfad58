/*
 * Builds and runs the PostgreSQL DDL for the NDR storage layer. Each builder returns a CREATE
 * FOREIGN TABLE IF NOT EXISTS statement on the CSTORE_SERVER foreign server. createNDRCstoreTables
 * executes the fixed-name statements one after another through DBQueryUtil.executeUpdate, with no
 * parameters. The raw event and asset history data tables are not created there; their builders
 * take the table name as an argument. Rule map ids tie NDR_RuleMap, NDR_Event and raw event rows
 * together by packing a resource id and a rule id into one long, which the three helpers near the
 * end encode and decode.
 */
package com.adventnet.ndr.storage;

import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

public class NDRStorageUtil
{

    /**
     * Row-count limits of 1,000,000 and 100,000,000, boxed through NDRLongUtil.getCachedLong.
     */
    public static final Long MEMORY_ROW_THRESHOLD = NDRLongUtil.getInstance().getCachedLong(1000000l);
    public static final Long DB_ROW_THRESHOLD = NDRLongUtil.getInstance().getCachedLong(100000000l);

    public static final String NDR_EVENT_OFFENDERS_TABLE = "NDR_Event_Offenders";
    public static final String NDR_EVENT_VICTIMS_TABLE = "NDR_Event_Victims";
    public static final String NDR_RESOURCE_TABLE = "NDR_Resource";
    public static final String NDR_RULEMAP_TABLE = "NDR_RuleMap";
    public static final String NDR_EVENT_TABLE = "NDR_Event";

    public static final String NDR_RAW_METATABLE = "NDR_RawMetatable";
    /**
     * Concrete raw event tables come from getCreateQueryForNDRRawEvent, which takes the whole
     * table name rather than adding this prefix itself.
     */
    public static final String NDR_RAW_TABLEPREFIX = "NDR_RawEvent_";


    public static final String NDR_ASSETS_HISTORY_RAW_METATABLE  = "NDR_Asset_Metatable";
    public static final String NDR_ASSETS_HISTORY_RAW_TABLE  = "NDR_AssetHistory";
    public static final String NDR_ASSETS_HISTORY_RAW_TABLEPREFIX  = "NDR_AssetHistory_";
    public static final String NDR_ASSET_TABLE  = "NDR_Assets";

    /**
     * Each working table holds values per EVENT_ID; TOTAL_VALUE, MIN_TIME and MAX_TIME share their
     * names and types with NDR_Event columns.
     */
    public static final String NDR_TEMP_OFFENDERCOUNT_TABLE=  "NDR_TEMP_OFFENDERCOUNT_TABLE";
    public static final String NDR_TEMP_TOTALVALUE_TABLE =  "NDR_TEMP_TOTALVALUE_TABLE";
    public static final String NDR_TEMP_TIME_TABLE =  "NDR_TEMP_TIME_TABLE";

    /**
     * Because of IF NOT EXISTS, running a statement again leaves an existing table and its columns
     * unchanged, so editing a column list here does not alter a table that was already created.
     */
    private static String getCreateQueryForResourceTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_RESOURCE_TABLE+" ( "
                    + "RESOURCE_ID bigint NOT NULL, "
                    + "ASSET_ID bigint NOT NULL, "
                    + "RESOURCE_CONTEXT_ID bigint NOT NULL, "
                    + "ADDED_TIME bigint NOT NULL "
                    + ") "
                    + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForRuleMapTable()
    {
        // RULEMAP_ID equals getRuleMapIDForResourceAndRule applied to RESOURCE_ID and RULE_ID;
        // STATUS defaults to true and both numeric limits default to 0.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_RULEMAP_TABLE+" ( "
                    + "RULEMAP_ID bigint NOT NULL, "
                    + "RESOURCE_ID bigint NOT NULL, "
                    + "RULE_ID bigint NOT NULL, "
                    + "MIN_THRESHOLD bigint NOT NULL DEFAULT 0, "
                    + "DEVIATION bigint NOT NULL DEFAULT 0, "
                    + "STATUS boolean NOT NULL default true"
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    private static String getCreateQueryForEventsTable()
    {
        // Only the score and update-time columns have defaults, so inserts must supply every other
        // column; STATUS holds up to 20 characters and AGGREGATION up to 10.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_EVENT_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "REPORTED_TIME bigint NOT NULL, "
                    + "THRESHOLD bigint NOT NULL, "
                    + "RULEMAP_ID bigint NOT NULL, "
                    + "STATUS varchar(20) NOT NULL, "
                    + "RULE_ASSET_SCORE bigint NOT NULL DEFAULT 0, "
                    + "OFFENDER_THRESHOLD_SCORE bigint NOT NULL DEFAULT 0, "
                    + "SCORE_UPDATED_TIME bigint NOT NULL DEFAULT 0, "
                    + "OFFENDER_UPDATED_TIME bigint NOT NULL DEFAULT 0, "
                    + "VICTIM_UPDATED_TIME bigint NOT NULL DEFAULT 0, "
                    + "MIN_TIME bigint NOT NULL, "
                    + "MAX_TIME bigint NOT NULL, "
                    + "OFFENDER_VICTIM_TYPE bigint NOT NULL, "
                    + "AGGREGATION varchar(10) NOT NULL, "
                    + "TOTAL_VALUE bigint NOT NULL"
                    + ") "
                    + " SERVER CSTORE_SERVER";
    }


    private static String getCreateQueryForNDREventOffendersTable()
    {
        // Offenders and victims share one shape: one row per EVENT_ID and NAME of up to 100
        // characters, with no key, so the same pair can be stored twice.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_EVENT_OFFENDERS_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "NAME varchar(100) NOT NULL"

                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    private static String getCreateQueryForNDREventVictimsTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_EVENT_VICTIMS_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "NAME varchar(100) NOT NULL"
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }


    private static String getCreateQueryForNDRTempOffenderCountTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_TEMP_OFFENDERCOUNT_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "OFFENDER_COUNT bigint NOT NULL"
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }


    private static String getCreateQueryForNDRTempTotalValueTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_TEMP_TOTALVALUE_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "TOTAL_VALUE bigint NOT NULL"
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    private static String getCreateQueryForNDRTempTimeTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_TEMP_TIME_TABLE+" ( "
                    + "EVENT_ID bigint NOT NULL, "
                    + "MIN_TIME bigint NOT NULL, "
                    + "MAX_TIME bigint NOT NULL"
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    private static String getCreateQueryForNDRRawMetaTable()
    {
        // Each row pairs a START_INDEX..END_INDEX range with a table name; the asset history
        // metatable has the same shape but names that column RAW_TABLENAME.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_RAW_METATABLE+" ( "
                    + "START_INDEX bigint NOT NULL, "
                    + "END_INDEX bigint NOT NULL, "
                    + "LOOKUP_TABLENAME varchar(100) NOT NULL "
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    static String getCreateQueryForNDRRawEvent(String tableName)
    {
        // tableName is concatenated straight into the SQL, so it must already be a valid table
        // identifier; RULEMAP_ID uses the packed form decoded below.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+tableName+" ( "
                    + "RAW_UID bigint NOT NULL, "
                    + "ROUTER_ID bigint NOT NULL, "
                    + "EVENT_TIME bigint NOT NULL, "
                    + "SRC_NAME varchar(100) NOT NULL, "
                    + "DST_NAME varchar(100) NOT NULL, "
                    + "ACTUAL_VALUE bigint NOT NULL, "
                    + "RULEMAP_ID bigint NOT NULL "
                    + ") "
                    + " SERVER CSTORE_SERVER";

    }

    /**
     * Runs eleven statements in sequence and discards the result of each executeUpdate; no
     * per-name raw or asset history data table is created here.
     */
    public static void createNDRCstoreTables()
    {
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForResourceTable(), null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForRuleMapTable(), null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForEventsTable(), null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRRawMetaTable(), null);

        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetTable(),null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRAssetRawMetaTbl(),null);

        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRTempOffenderCountTable(),null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRTempTotalValueTable(),null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRTempTimeTable(),null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDREventOffendersTable(),null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDREventVictimsTable(),null);


    }

    // A rule map id packs the resource id and the rule id as resourceID * 1000000 + ruleID
    public static Long getRuleMapIDForResourceAndRule(Long resourceID , Long ruleID)
    {
        // Example: resource 7 and rule 42 give 7 * 1000000 + 42 = 7000042. Decoding recovers both
        // values only while ruleID stays within 0..999999; rule 1000000 for resource 7 encodes the
        // same as rule 0 for resource 8. A null argument throws NullPointerException when unboxed.
        return NDRLongUtil.getInstance().getCachedLong((resourceID * 1000000l) + ruleID);
    }

    public static Long getRuleIDForRuleMapID(Long ruleMapID)
    {
        // 7000042 % 1000000 = 42; for a negative id, Java's remainder keeps the sign.
        return NDRLongUtil.getInstance().getCachedLong(ruleMapID % 1000000l);
    }

    public static Long getResourceIDForRuleMapID(Long ruleMapID)
    {
        // Integer division drops the rule part: 7000042 / 1000000 = 7.
        return NDRLongUtil.getInstance().getCachedLong(ruleMapID / 1000000l);
    }

  public static String getCreateQueryForNDRAssetHisRawTbl(String tableName)
    {
       // Builds one asset history data table under a caller-given name; RESOLVED_BY is its only
       // column with a default, 0.
       return "CREATE FOREIGN TABLE IF NOT EXISTS "+tableName+" ( "
             +"RAW_UID bigint NOT NULL, "
             +"ASSET_ID bigint NOT NULL, "
                    + "IP_ID bigint NOT NULL, "
                    + "MAC_ID bigint NOT NULL, "
                    + "FIRST_SEEN bigint NOT NULL, "
                    + "LAST_SEEN bigint NOT NULL, "
                    + "RESOLVED_BY BIGINT NOT NULL DEFAULT 0"
             +") "
             + " SERVER CSTORE_SERVER";
    }
    private static String getCreateQueryForNDRAssetRawMetaTbl()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_ASSETS_HISTORY_RAW_METATABLE+" ( "
             + "START_INDEX bigint NOT NULL, "
             + "END_INDEX bigint NOT NULL, "
             + "RAW_TABLENAME varchar(100) NOT NULL"
             + ") "
                +" SERVER CSTORE_SERVER";
    }
    private static String getCreateQueryForAssetTable()
    {
        // OS and DEVICE_TYPE are the only nullable columns; the two boolean flags default to false
        // and ADDED_TIME has no default.
        return "CREATE FOREIGN TABLE IF NOT EXISTS "+NDR_ASSET_TABLE+" ( "
                +"ASSET_ID BIGINT NOT NULL, "
                +"HOST_NAME VARCHAR(255) NOT NULL, "
                +"DISPLAY_NAME VARCHAR(255) NOT NULL,"
                +"IS_CRITICAL_ASSET BOOLEAN NOT NULL DEFAULT FALSE, "
                +"USER_MODIFIED BOOLEAN NOT NULL DEFAULT FALSE, "
                +"OS VARCHAR(255) DEFAULT NULL, "
                +"DEVICE_TYPE VARCHAR(255) DEFAULT NULL, "
                +"ADDED_TIME BIGINT NOT NULL "
                +") "
                +" SERVER CSTORE_SERVER";
    }
}
