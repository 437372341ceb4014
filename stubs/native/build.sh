#!/bin/sh
# Builds the native stand-ins under stubs/native into <output dir>: libUnicaProt.so (unicaprot.c)
# and the recorder SDK's libnvrsdk.so (nvrsdk.c), libH264Decode.so (h264decode.c),
# libAudioCodec.so and libRecorder.so (sdkempty.c).
# usage: sh stubs/native/build.sh target/native
set -e
out=${1:?usage: sh stubs/native/build.sh <output dir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$out"
build() {
	gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
		-o "$out/lib$1.so" "$here/$2"
}
build UnicaProt unicaprot.c
build nvrsdk nvrsdk.c
build H264Decode h264decode.c
build AudioCodec sdkempty.c
build Recorder sdkempty.c
