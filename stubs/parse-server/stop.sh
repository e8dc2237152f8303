#!/usr/bin/env bash
# Stops the stand-in Parse backend that start.sh started: Parse Server, then the PostgreSQL cluster.
cd "$(dirname "$0")"
if [ -f logs/server.pid ]; then
    pid=$(cat logs/server.pid)
    kill "$pid" 2>/dev/null
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    rm -f logs/server.pid
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_ctlcluster "$ver" main stop 2>/dev/null || true
