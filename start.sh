#!/bin/sh
# Starts the app in its host, Robolectric, with the LED controller stand-in answering on loopback:
# the stand-in runs as its own process, StartApp launches the app's LAUNCHER activity, lets the
# scan run, writes target/search-screen.png and prints the texts on the screen.
# Usage: ./start.sh [DEVICE_ID ...]   (ids of exactly 10 characters; default LED0000001 LED0000002)
set -e
mvn -B -q test -DskipTests
exec ./loopback.sh sh -c 'java -cp target/classes standin.LedControllerStandIn "$@" > target/standin.log &
  mvn -B -q -o test -Dtest=StartApp; status=$?; kill $!; exit $status' start ${*:-LED0000001 LED0000002}
