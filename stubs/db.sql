-- Stand-in for the host's database side, loaded by stubs/db.sh:
-- 1. the columnar-store extension behind server CSTORE_SERVER, which no registry here serves: a
--    wrapper and server of that name, and an event trigger that turns each foreign table made on
--    that server into a plain table with the same columns and defaults;
-- 2. the host's tables that NDRAPIUtil reads: RawMetaTable and the raw flow tables, whose
--    columns NFA_RAW_TEMPLATE holds (a test or the host makes each one LIKE it).
CREATE FOREIGN DATA WRAPPER cstore_fdw;
CREATE SERVER CSTORE_SERVER FOREIGN DATA WRAPPER cstore_fdw;

CREATE FUNCTION cstore_to_plain() RETURNS event_trigger LANGUAGE plpgsql AS $$
DECLARE
  cmd record;
  tbl text;
BEGIN
  FOR cmd IN SELECT c.relname FROM pg_event_trigger_ddl_commands() d
      JOIN pg_foreign_table f ON f.ftrelid = d.objid
      JOIN pg_foreign_server s ON s.oid = f.ftserver
      JOIN pg_class c ON c.oid = d.objid
      WHERE d.command_tag = 'CREATE FOREIGN TABLE' AND s.srvname = 'cstore_server'
  LOOP
    tbl := cmd.relname;
    EXECUTE format('CREATE TABLE %I (LIKE %I INCLUDING DEFAULTS)', tbl || '_plain', tbl);
    EXECUTE format('DROP FOREIGN TABLE %I', tbl);
    EXECUTE format('ALTER TABLE %I RENAME TO %I', tbl || '_plain', tbl);
  END LOOP;
END $$;

CREATE EVENT TRIGGER cstore_to_plain ON ddl_command_end
  WHEN TAG IN ('CREATE FOREIGN TABLE') EXECUTE FUNCTION cstore_to_plain();

CREATE TABLE RawMetaTable (
  LOOKUP_TABLENAME varchar(100) NOT NULL,
  START_INDEX bigint NOT NULL,
  END_INDEX bigint NOT NULL,
  DEVICE_ID bigint NOT NULL
);

CREATE TABLE NFA_RAW_TEMPLATE (
  UID bigint NOT NULL,
  SRC_ADDR_ID varchar(50) NOT NULL,
  SRC_NAME varchar(100),
  DST_ADDR_ID varchar(50) NOT NULL,
  DST_NAME varchar(100),
  SRC_CATEGORY varchar(100),
  DST_CATEGORY varchar(100),
  SRC_MAC_ADDR varchar(20),
  DST_MAC_ADDR varchar(20),
  PROT_ID int NOT NULL,
  PORT int NOT NULL,
  DST_PORT int NOT NULL,
  FLOW_START_TIME bigint NOT NULL,
  FLOW_END_TIME bigint NOT NULL,
  COLLECTION_TIME bigint NOT NULL,
  OCTETS bigint NOT NULL,
  PACKETS bigint NOT NULL,
  SRC_AS bigint NOT NULL DEFAULT -1,
  DST_AS bigint NOT NULL DEFAULT -1,
  TOS int NOT NULL DEFAULT 0,
  TCP_FLAGS int NOT NULL DEFAULT 0,
  NEXTHOP varchar(50),
  APP_ID bigint NOT NULL DEFAULT 0,
  SRC_IF int NOT NULL DEFAULT 0,
  DST_IF int NOT NULL DEFAULT 0
);
