#!/bin/bash
# Brings up the local back end on Debian 12 as root: PostgreSQL 15, Parse Server on
# 127.0.0.1:1337 (see config.js), then the seed. Idempotent: whatever is already there or
# already running is left as it is. Logs go to backend/data/*.log.
set -euo pipefail

BACKEND="$(cd "$(dirname "$0")" && pwd)"
DATA="$BACKEND/data"
mkdir -p "$DATA/files" "$DATA/mail"

# PostgreSQL server binaries
if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if ! pg_lsclusters -h | grep -q '^15 \+main '; then
    pg_createcluster 15 main
fi
if ! pg_lsclusters -h | grep -q '^15 \+main .* online'; then
    pg_ctlcluster 15 main start
fi
for i in $(seq 1 30); do
    pg_isready -q -h 127.0.0.1 -p 5432 && break
    sleep 1
done

# Role and database
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
if [ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='xstitch'")" != "1" ]; then
    psql_admin "CREATE ROLE xstitch LOGIN PASSWORD 'xstitch'"
fi
if [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='xstitchplus'")" != "1" ]; then
    psql_admin "CREATE DATABASE xstitchplus OWNER xstitch"
fi

# Node packages
if [ ! -x "$BACKEND/node_modules/.bin/parse-server" ]; then
    (cd "$BACKEND" && npm ci --no-audit --no-fund) >> "$DATA/npm.log" 2>&1
fi

# Parse Server
health() { curl -sf http://127.0.0.1:1337/parse/health > /dev/null; }
if ! health; then
    # Started from data/ so the files adapter keeps its files in data/files.
    (cd "$DATA" && exec nohup "$BACKEND/node_modules/.bin/parse-server" "$BACKEND/config.js" \
        >> "$DATA/parse-server.log" 2>&1 < /dev/null) &
    echo $! > "$DATA/parse-server.pid"
    for i in $(seq 1 60); do
        health && break
        sleep 1
    done
    if ! health; then
        echo "Parse Server did not come up; see $DATA/parse-server.log" >&2
        exit 1
    fi
fi
echo "Parse Server answers on http://127.0.0.1:1337/parse"

# Seed
(cd "$BACKEND" && node seed.js) >> "$DATA/seed.log" 2>&1 || {
    echo "Seed failed; see $DATA/seed.log" >&2
    exit 1
}
echo "Seeded; see $DATA/seed.log"
