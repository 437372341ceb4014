#!/bin/sh
# Unpacks each Android library (AAR): its classes.jar into target/classes (test-only ones into
# target/test-classes), its res and R.txt under target/aar for aapt.sh.
set -e
mkdir -p target/aar target/classes target/test-classes
for dir in aars test-aars; do
  out=target/classes; [ $dir = test-aars ] && out=target/test-classes
  for f in target/$dir/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    mkdir -p target/aar/$n && unzip -qo "$f" -d target/aar/$n
    [ -f target/aar/$n/classes.jar ] && (cd $out && unzip -qo ../aar/$n/classes.jar -x 'META-INF/*')
    [ $dir = test-aars ] && rm -rf target/aar/$n
  done
done
# viewpagerindicator (an apklib): the sources of the classes the app uses, its res and manifest
unzip -qo target/apklib/library-*.apklib -d target/vpi AndroidManifest.xml 'res/*' \
  src/com/viewpagerindicator/CirclePageIndicator.java src/com/viewpagerindicator/PageIndicator.java
exit 0
