#!/usr/bin/env bash
# Launcher for Redis on localhost, for the tests (.ci/run) and the sample app 013_test (stubs/start-sample.sh):
# a server on 6379 and two Sentinels (Redisson wants two) watching it as "mymaster", with the sample's stock key set.
# Usage: stubs/redis.sh DIR; pids and logs go to DIR, so `kill $(cat DIR/*.pid)` stops them.
set -euo pipefail
DIR=$1
command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; }
redis-server --bind 127.0.0.1 --port 6379 --save '' --appendonly no --dir "$DIR" \
  --daemonize yes --pidfile "$DIR/redis.pid" --logfile "$DIR/redis.log"
for port in 26379 26380; do
  printf 'bind 127.0.0.1\nport %s\ndir %s\nsentinel monitor mymaster 127.0.0.1 6379 2\n' "$port" "$DIR" > "$DIR/sentinel-$port.conf"
  redis-server "$DIR/sentinel-$port.conf" --sentinel \
    --daemonize yes --pidfile "$DIR/sentinel-$port.pid" --logfile "$DIR/sentinel-$port.log"
done
timeout 30 bash -c 'until [ "$(redis-cli -p 26379 sentinel sentinels mymaster 2>/dev/null | grep -c "^name$")" -ge 1 ]; do sleep 0.5; done'
redis-cli -p 6379 set stock:WH020600010102:16036029:occupy 16 >/dev/null
