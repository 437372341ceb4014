#!/bin/sh
# The start: builds, starts the panel simulator on the sample panel (127.0.0.1:8002), the account
# server stand-in on the sample accounts (127.0.0.1:9001, relaying to that panel), the recorder
# simulator on the sample recorder (127.0.0.1:8081), the broker (Debian's mosquitto, TLS on
# 127.0.0.1:8883) and the cloud service stand-in on the sample cloud system, launches MainActivity
# under Robolectric as the launcher does, logs in, connects to the panel directly and through the
# cloud, opens a camera of the recorder and saves a PNG of each screen under target/start/. The
# broker's and the recorder's host names reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file
# in surefire's argLine), the recorder's port through -Drecorder.port.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cloud.cp -Dmdep.includeArtifactIds=org.eclipse.paho.client.mqttv3,gson
java -cp target/classes com.syvoria.stubs.PanelSimulator stubs/panel/sample-panel.txt 8002 &
sim=$!
java -cp "target/classes:$(cat target/cloud.cp)" com.syvoria.stubs.AccountServer stubs/tunnel/accounts.txt 9001 &
acc=$!
java -cp target/classes com.syvoria.stubs.RecorderSimulator stubs/recorder/sample-recorder.txt 8081 &
rec=$!
"$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c stubs/cloud/mosquitto.conf &
broker=$!
trap 'kill $sim $acc $rec $broker $cloud' EXIT
sleep 1
java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/cloud.cp)" com.syvoria.stubs.CloudService stubs/cloud/systems.txt &
cloud=$!
sleep 2
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Drecorder.port=8081
ls target/start/*.png
