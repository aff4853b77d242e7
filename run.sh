#!/usr/bin/env bash
# Builds the MIDlet, starts the licence server's stand-in (stubs/license) beside it, and runs the
# game in MicroEmulator's 240x320 device: in a window, or under xvfb-run where there is no display.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
java stubs/license/LicenseServer.java &
server=$!
trap 'kill $server' EXIT
emulator=(java -cp "target/lib/*" org.microemu.app.Main --device org/microemu/device/large/device.xml target/chroma-well.jar)
if [ -n "${DISPLAY:-}" ]; then
    "${emulator[@]}"
else
    xvfb-run -a "${emulator[@]}"
fi
