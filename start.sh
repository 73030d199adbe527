#!/usr/bin/env bash
# The app's start: starts the stand-in talk server (stubs/) on localhost, launches the app under
# Robolectric through its launcher intent, pointed at that server, lets TalkService come up and writes
# the home screen to a PNG whose path it prints (src/test/java/app/britetro/talk/StartApp.java).
# Usage: ./start.sh [maven options]   (PNG path: $START_PNG, default /tmp/talk-start/home.png)
set -euo pipefail
cd "$(dirname "$0")"
png="$(realpath -m "${START_PNG:-/tmp/talk-start/home.png}")"
mkdir -p "$(dirname "$png")" && rm -f "$png"
mvn -q -B -Dtest=StartApp -Dstart.png="$png" "$@" test
test -s "$png" && echo "talk start: home screen in $png"
