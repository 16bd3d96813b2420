#!/usr/bin/env bash
# Starts the stand-in server (stubs/run.sh) in the background unless it already runs, and waits
# until it is ready. Its pid goes to stubs/target/standin.pid, its log to stubs/target/standin.log.
cd "$(dirname "${BASH_SOURCE[0]}")"
ready() { (exec 3<>/dev/tcp/127.0.0.1/18830) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; }
ready && { rm -f target/standin.pid; exit 0; }
mkdir -p target
bash run.sh > target/standin.log 2>&1 &
echo $! > target/standin.pid
for _ in $(seq 1 300); do
  ready && exit 0
  sleep 1
done
cat target/standin.log
exit 1
