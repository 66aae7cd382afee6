#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes to target/classes, or target/test-classes for test scope) and makes R and
# the resource apk that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
for aar in aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") dir=aar/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=classes; [ "$scope" = test ] && out=test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$scope" != test ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -J generated-sources/r -F resources.ap_
