#!/usr/bin/env bash
# Starts it all here: mosquitto (when not running), the board server's stand-in with its data file, and
# MainActivity under Robolectric, whose screen is printed. Type ok, cancel or back for the remote.
set -e
cd "$(dirname "$0")"
./prepare.sh
mvn -q -B test-compile
port=${PORT:-8080}
python3 stubs/board_server.py --port "$port" --data "${DATA:-stubs/board.json}" 2> target/board-server.log &
server=$!
trap 'kill $server' EXIT
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dmirario.server="http://127.0.0.1:$port" \
  -Dmirario.broker=tcp://127.0.0.1:1883 -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.mirario.tv.Launcher
