#!/bin/sh
# The start: builds, starts the panel simulator on the sample panel (127.0.0.1:8002), the broker
# (Debian's mosquitto, TLS on 127.0.0.1:8883) and the cloud service stand-in on the sample cloud
# system, launches MainActivity under Robolectric as the launcher does, logs in, connects to the
# simulator directly and through the cloud, and saves a PNG of each screen under target/start/.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cloud.cp -Dmdep.includeArtifactIds=org.eclipse.paho.client.mqttv3,gson
java -cp target/classes com.syvoria.stubs.PanelSimulator stubs/panel/sample-panel.txt 8002 &
sim=$!
"$(command -v mosquitto || echo /usr/sbin/mosquitto)" -c stubs/cloud/mosquitto.conf &
broker=$!
trap 'kill $sim $broker $cloud' EXIT
sleep 1
java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/cloud.cp)" com.syvoria.stubs.CloudService stubs/cloud/systems.txt &
cloud=$!
sleep 2
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
ls target/start/*.png
