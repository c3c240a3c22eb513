#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# No sound card: ALSA's null device stands in (stubs/asound.conf).
if ! grep -qs '^ *[0-9]' /proc/asound/cards; then
  export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
fi
# The splash polls isShown() in a loop that, once compiled, may never see the canvas shown.
exec java -XX:CompileCommand=quiet -XX:CompileCommand=exclude,GameCanvas::run -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/classes RPGEngine
