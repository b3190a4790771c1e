#!/usr/bin/env bash
# Launcher for the sample app 013_test on this machine alone: Redis with Sentinels, a Kafka broker, then the app with
# Apollo in local mode (stubs/apollo). Stopping the app (Ctrl-C) stops what this started.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -ntp install -DskipTests -pl 013_test,stubs/kafka-broker -am
RUN=$(mktemp -d)
trap 'kill $(cat "$RUN"/*.pid) 2>/dev/null || true' EXIT
bash stubs/redis.sh "$RUN"
mvn -q -ntp -f stubs/kafka-broker/pom.xml exec:java > "$RUN/kafka.log" 2>&1 &
echo $! > "$RUN/kafka.pid"
timeout 120 bash -c "until grep -q 'Kafka broker on' '$RUN/kafka.log'; do sleep 1; done"
java -Denv=LOCAL -Dapollo.cache-dir=stubs/apollo -jar 013_test/target/013_test-1.0.0-SNAPSHOT.jar
