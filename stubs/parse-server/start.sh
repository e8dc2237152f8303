#!/usr/bin/env bash
# Starts the stand-in Parse backend on this machine only: the Debian PostgreSQL cluster (localhost) and
# Parse Server with the app's cloud code on http://127.0.0.1:1337/parse/ (app id clepbiology-local),
# seeds it and waits until it answers. Needs `apt-get install -y postgresql` and Node >= 20.19. Stop: stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
export PARSE_APP_ID=clepbiology-local PARSE_MASTER_KEY=clepbiology-local-master
export PARSE_SERVER_URL=http://127.0.0.1:1337/parse
health="$PARSE_SERVER_URL/health"

[ -d node_modules ] || npm ci --no-audit --no-fund
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start
port=$(pg_lsclusters -h | awk -v v="$ver" '$1 == v && $2 == "main" { print $3 }')
sql() { runuser -u postgres -- psql -p "$port" -tAc "$1"; }
[ -n "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'clepbiology'")" ] || sql "CREATE ROLE clepbiology LOGIN PASSWORD 'clepbiology'"
[ -n "$(sql "SELECT 1 FROM pg_database WHERE datname = 'clepbiology'")" ] || sql "CREATE DATABASE clepbiology OWNER clepbiology"
export DATABASE_URI="postgres://clepbiology:clepbiology@127.0.0.1:$port/clepbiology"

mkdir -p logs
if ! curl -sf "$health" >/dev/null; then
    nohup node index.js >>logs/server.log 2>&1 &
    echo $! >logs/server.pid
fi
for _ in $(seq 90); do curl -sf "$health" >/dev/null && break; sleep 1; done
curl -sf "$health" >/dev/null || { tail -20 logs/server.log; exit 1; }
node seed.js
