#!/usr/bin/env bash
# Stand-in for the host's database set-up: installs PostgreSQL from Debian's packages when it is
# missing, starts it, creates the role and database that RelationalAPI connects to by default, and
# loads stubs/db.sql once. Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")"
if ! compgen -G "/usr/lib/postgresql/*/bin/postgres" >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -yq postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start
psql() { su postgres -c "psql -qAt -v ON_ERROR_STOP=1 $*"; }
[ "$(psql "-c \"select 1 from pg_roles where rolname='ndr'\"")" = 1 ] ||
  psql "-c \"create role ndr login superuser password 'ndr'\""
[ "$(psql "-c \"select 1 from pg_database where datname='ndr'\"")" = 1 ] ||
  psql "-c \"create database ndr owner ndr\""
[ "$(psql "-d ndr -c \"select 1 from pg_event_trigger where evtname='cstore_to_plain'\"")" = 1 ] ||
  PGPASSWORD=ndr command psql -qAt -v ON_ERROR_STOP=1 -h localhost -U ndr -d ndr -f db.sql
echo "PostgreSQL $ver is up: database ndr, role ndr"
