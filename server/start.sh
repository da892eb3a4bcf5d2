#!/usr/bin/env bash
# Starts PostgreSQL 15, the stand-in account server (127.0.0.1:1338) and Parse Server
# (127.0.0.1:1337/parse), each only when it is not answering yet, then waits until both answer.
# Logs: /tmp/account-server.log, /tmp/parse-server.log; Parse Server's process id: /tmp/parse-server.pid.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if ! pg_lsclusters -h | awk '$1 == "15" && $2 == "main"' | grep -q online; then
    pg_ctlcluster 15 main start
fi
psql_pg() { su postgres -c "psql -tAq -v ON_ERROR_STOP=1 $*"; }
if [ "$(psql_pg "-c \"SELECT 1 FROM pg_roles WHERE rolname = 'parse'\"")" != 1 ]; then
    psql_pg "-c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
fi
if [ "$(psql_pg "-c \"SELECT 1 FROM pg_database WHERE datname = 'parse'\"")" != 1 ]; then
    psql_pg "-c \"CREATE DATABASE parse OWNER parse\""
fi

[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error

answers() { curl -s -o /dev/null "$@"; }
account_up() { answers http://127.0.0.1:1338/; }
parse_up() { answers -f http://127.0.0.1:1337/parse/health; }

if ! account_up; then
    nohup node ../stubs/account-server.js >>/tmp/account-server.log 2>&1 &
fi
if ! parse_up; then
    nohup node index.js >>/tmp/parse-server.log 2>&1 &
    echo $! >/tmp/parse-server.pid
fi

for _ in $(seq 1 60); do
    if account_up && parse_up; then
        echo "account server on http://127.0.0.1:1338/, Parse Server on http://127.0.0.1:1337/parse"
        exit 0
    fi
    sleep 1
done
echo "the servers did not answer within 60 s; see /tmp/account-server.log and /tmp/parse-server.log" >&2
exit 1
