#!/bin/sh
# Starts the stand-in servers of stubs/ on this machine (key and support API on 18443, licence
# server on 15443, connectivity-check page on 18204), runs the given command, then stops them.
# Usage: sh stubs/run.sh mvn -B test
cd "$(dirname "$0")/.." || exit 1
python3 stubs/key-api/server.py 18443 target/support-reports.jsonl &
API=$!
python3 stubs/licence-server/server.py 15443 &
LIC=$!
python3 stubs/probe/server.py 18204 &
PROBE=$!
trap 'kill $API $LIC $PROBE 2>/dev/null' EXIT INT TERM
for port in 18443 15443 18204; do
  i=0
  until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null; do
    i=$((i + 1)); [ $i -gt 50 ] && echo "stub on $port did not start" >&2 && exit 1; sleep 0.2
  done
done
"$@"
