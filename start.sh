#!/bin/sh
# The start: builds, starts the panel simulator on the sample panel (127.0.0.1:8002), launches
# MainActivity under Robolectric as the launcher does, logs in, connects to the simulator and saves
# a PNG of each screen under target/start/.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes com.syvoria.stubs.PanelSimulator stubs/panel/sample-panel.txt 8002 &
sim=$!
trap 'kill $sim' EXIT
sleep 1
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
ls target/start/*.png
