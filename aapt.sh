#!/bin/sh
# Compiles the app's resources with those of its Android libraries (AARs and the viewpagerindicator
# apklib) into target/res/app.apk and R.java, and tells Robolectric where they are.
set -e
RES="" PK=""
for d in target/aar/*/ target/vpi/; do
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && RES="$RES -S $d/res"
  { [ -s "$d/R.txt" ] || [ -d "$d/src" ]; } && PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p target/generated-sources/r target/res target/test-classes/com/android/tools
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --auto-add-overlay --extra-packages "${PK#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/res/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/res/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
