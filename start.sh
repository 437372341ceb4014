#!/bin/sh
# The start: builds, starts the panel simulator on the sample panel (127.0.0.1:8002), the account
# server stand-in on the sample accounts (127.0.0.1:9001, relaying to that panel) and the recorder
# simulator on the sample recorder (127.0.0.1:8081), launches MainActivity under Robolectric as the
# launcher does, logs in, connects to the panel, opens a camera of the recorder and saves a PNG of
# each screen under target/start/. The recorder's host name reaches 127.0.0.1 through stubs/hosts
# (-Djdk.net.hosts.file in surefire's argLine), its port through -Drecorder.port.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/classes com.syvoria.stubs.PanelSimulator stubs/panel/sample-panel.txt 8002 &
sim=$!
java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
    com.syvoria.stubs.AccountServer stubs/tunnel/accounts.txt 9001 &
acc=$!
java -cp target/classes com.syvoria.stubs.RecorderSimulator stubs/recorder/sample-recorder.txt 8081 &
rec=$!
trap 'kill $sim $acc $rec' EXIT
sleep 1
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Drecorder.port=8081
ls target/start/*.png
