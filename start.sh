#!/usr/bin/env bash
# The start: the server stand-in (stubs/server.py) on 127.0.0.1, then the example (src/example/java)
# under Robolectric, which plays the host: it launches AppActivity and buys a product as the game would.
set -euo pipefail
cd "$(dirname "$0")"
port=${STUB_PORT:-18080}
python3 stubs/server.py "$port" &
server=$!
trap 'kill $server' EXIT
mvn -q -Pexample test -Dstub.port="$port"
