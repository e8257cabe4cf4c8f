#!/usr/bin/env bash
# Links the app's, Capacitor's and the AARs' resources into target/app.apk for Robolectric against
# android-all 14 (Debian's framework-res lacks android:lStar), and writes R for the libraries: the
# app's R.java is tracked. AAR classes go into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
for file in target/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d target/classes; fi
  if [ -d "$aar/res" ]; then
    # Debian's aapt takes <id name="x"/> only as an item.
    find "$aar/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$aar/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I target/android-all-14-robolectric-10818077.jar -F target/app.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
