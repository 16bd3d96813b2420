#!/usr/bin/env bash
# Starts the stand-in server, signs in as $1 (user or admin; default user) and opens the main screen
# under Robolectric, printing what it shows (src/run/java/com/tormerex/sohacare2020/StartApp.java).
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
bash stubs/start.sh
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsoha.user="${1:-user}"
