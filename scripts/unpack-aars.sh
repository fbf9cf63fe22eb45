#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into <build>/aar, puts their classes
# into <build>/classes, and runs aapt once over the app's resources and the AARs' resources
# to make R (<build>/generated-sources/r) and the resource package Robolectric loads.
# Usage: scripts/unpack-aars.sh [build directory, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
build=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res aapt" >&2; exit 1; }
mkdir -p "$build/classes" "$build/exploded" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$build"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$build/exploded/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$build/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.pelririx.app
PROPS
