#!/usr/bin/env bash
# Stand-in for the company's chat server, written for this project.
# Builds if needed, then runs in the foreground (MQTT 127.0.0.1:18830, HTTP 127.0.0.1:18080).
# Prints "stand-in ready" once both ports listen; callers may also poll the ports.
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
if [ ! -f target/.built ] || [ -n "$(find pom.xml src -newer target/.built 2>/dev/null)" ]; then
  echo "building stand-in..."
  mvn -q -o compile dependency:copy-dependencies 2>/dev/null || mvn -q compile dependency:copy-dependencies
  touch target/.built
fi
exec java -cp "target/classes:target/lib/*" standin.Main "$PWD/seed.json"
