#!/bin/sh
# Builds the libUnicaProt stand-in (stubs/native/unicaprot.c) as <output dir>/libUnicaProt.so.
# usage: sh stubs/native/build.sh target/native
set -e
out=${1:?usage: sh stubs/native/build.sh <output dir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/libUnicaProt.so" "$here/unicaprot.c"
