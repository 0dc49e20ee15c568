#!/usr/bin/env bash
# Starts the stand-in servers of stubs/ on this machine (ngircd with the project's config for the IRC
# server, WebServices.java for the web services), runs the command given, then stops them.
# Usage: bash stubs/with-servers.sh COMMAND [ARGS...]   (from the project root)
set -u
cd "$(dirname "$0")/.."
mkdir -p target/stubs
pids=()
stop() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done; wait 2>/dev/null; }
trap stop EXIT
/usr/sbin/ngircd -n -f "$PWD/stubs/ngircd.conf" > target/stubs/ngircd.log 2>&1 & pids+=($!)
java stubs/WebServices.java > target/stubs/webservices.log 2>&1 & pids+=($!)
for i in $(seq 1 60); do
  grep -q "WebServices: http" target/stubs/webservices.log && break
  sleep 1
done
"$@"
rc=$?
stop
trap - EXIT
exit $rc
