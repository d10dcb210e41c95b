#!/usr/bin/env bash
# Starts the app here: the catalog server's stand-in (stubs/server.py) on loopback, then the app
# under Robolectric, the host: it opens the manifest's launcher activity, follows the screens the
# app opens by itself and writes a screenshot of each to target/. Stops the stand-in at the end.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/server.py 8765 &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q test -Dtest=StartApp
