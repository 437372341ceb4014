#!/bin/sh
# The start: builds, starts the panel simulator on the sample panel (127.0.0.1:8002) and the account
# server stand-in on the sample accounts (127.0.0.1:9001, relaying to that panel), launches
# MainActivity under Robolectric as the launcher does, logs in, connects to the simulator and saves
# a PNG of each screen under target/start/.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes com.syvoria.stubs.PanelSimulator stubs/panel/sample-panel.txt 8002 &
sim=$!
java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
    com.syvoria.stubs.AccountServer stubs/tunnel/accounts.txt 9001 &
acc=$!
trap 'kill $sim $acc' EXIT
sleep 1
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
ls target/start/*.png
