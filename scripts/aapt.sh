#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, and runs
# Debian's aapt over the app's and the AARs' resources: it writes R (for the app and each AAR package)
# and target/resources.ap_, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(); pkgs=()
for aar in target/aar/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then (cd target/classes && unzip -q -o "../../$d/classes.jar" -x 'META-INF/*'); fi
  fi
  case "$(basename "$aar")" in support-*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.zhou.iwrite\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
