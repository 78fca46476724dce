#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, against the panel stand-in: starts the
# stand-in on a free local port, points the app at it, runs AppStart (screens saved under
# target/screens), prints what the stand-in logged, and stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
node stubs/panel/server.js 0 > "$log" &
panel=$!
trap 'kill $panel; cat "$log"' EXIT
until grep -q listening "$log"; do sleep 0.2; done
url=$(sed -n 's/.*listening on //p' "$log")
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dpanel.base.url="$url" -Dpublic.ip.url="$url/ip"
