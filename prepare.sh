#!/usr/bin/env bash
# Installs from Debian what the build and the runs need, when missing, and starts the MQTT broker
# (mosquitto on 127.0.0.1:1883) when it is not running.
set -e
need=()
for p in aapt android-framework-res unzip mosquitto mosquitto-clients; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && apt-get install -y -q "${need[@]}"
fi
pgrep -x mosquitto >/dev/null || mosquitto -p 1883 -d
