#!/usr/bin/env bash
# Starts the app here: Robolectric is the host. It opens the manifest's launcher activity, follows
# the screens the app opens by itself and writes a screenshot of each to target/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp
