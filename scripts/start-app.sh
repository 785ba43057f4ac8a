#!/usr/bin/env bash
# Starts the app as this machine can: brings up the back end, launches MainActivity under
# Robolectric and saves what the first screen shows as target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash backend/start.sh
mvn -B -q test -Dtest=StartTest
echo "First screen: $PWD/target/start-screen.png"
