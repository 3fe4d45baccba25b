#!/bin/bash
# Installs (when missing) and starts PostgreSQL and Redis on localhost, then creates the database
# and user named by jdbc.url / jdbc.username / jdbc.password in config.properties, and beside it
# the database <name>_regulator of the regulator instance (scripts/regulator.sh). Idempotent.
set -e
cd "$(dirname "$0")/.."
CONFIG=001_obsavex/src/main/resources/config.properties

prop() { sed -n "s/^$1[[:space:]]*=[[:space:]]*//p" "$CONFIG" | tail -n 1 | tr -d '\r'; }

missing=""
command -v pg_ctlcluster >/dev/null 2>&1 && ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing="$missing postgresql"
command -v redis-server >/dev/null 2>&1 || missing="$missing redis-server"
if [ -n "$missing" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

# PostgreSQL: create a cluster when none exists, then start it.
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main
fi
pg_lsclusters -h | while read -r version name port status rest; do
	[ "$status" = online ] || pg_ctlcluster "$version" "$name" start
done

# Redis
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
	redis-server --daemonize yes --bind 127.0.0.1 --port "$(prop redis.port)" --dir /tmp
	for i in $(seq 1 50); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 0.2; done
fi

# Database and user from config.properties
url=$(prop jdbc.url)
db=${url##*/}; db=${db%%\?*}
user=$(prop jdbc.username)
password=$(prop jdbc.password)
for i in $(seq 1 50); do su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break; sleep 0.2; done
if [ "$(su postgres -c "psql -qAtc \"select 1 from pg_roles where rolname = '$user'\"")" != 1 ]; then
	su postgres -c "psql -qc \"create user \\\"$user\\\" with password '$password'\""
fi
for d in "$db" "${db}_regulator"; do
	if [ "$(su postgres -c "psql -qAtc \"select 1 from pg_database where datname = '$d'\"")" != 1 ]; then
		su postgres -c "psql -qc 'create database \"$d\" owner \"$user\"'"
	fi
done
echo "services: PostgreSQL (databases $db and ${db}_regulator, user $user) and Redis are up"
