#!/bin/sh
# Unpacks the support library AARs (classes into target/classes, res for aapt) and generates R.
set -e
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
S=""; P=""
for a in target/aar/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -oq "../$n.aar")
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -oq "../aar/$n/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $A $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.E.L.I.lab.dev3939.andapps060\nandroid_merged_assets=%s/src/main/assets\n' "$PWD" "$PWD" "$PWD" > target/test-classes/com/android/tools/test_config.properties
for a in target/test-aar/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > target/test-aar/classes.tmp && (cd target/test-classes && unzip -oq ../test-aar/classes.tmp -x 'META-INF/*')
done
