#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in game server on this machine and the game in
# MicroEmulator's window with the phone of stubs/device. PORT (default 9130) is the server's port.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-9130}
mvn -q package -DskipTests -Dgame.server=127.0.0.1:$PORT
java stubs/server/GameServer.java "$PORT" > target/server.log &
SERVER=$!
trap 'kill $SERVER' EXIT
# The game asks the server for its session at start: it starts once the server listens.
until grep -q "^listening on" target/server.log; do
	kill -0 $SERVER 2>/dev/null || exit 1
	sleep 0.2
done
java -cp "$(cat target/classpath.txt):target/classes:stubs" org.microemu.app.Main \
	--device device/device.xml room.GLWorld --propertiesjad target/glworld.jad
