#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes.jar, libs/*.jar, res/, AndroidManifest.xml),
# merges their classes into one jar per scope, then runs Debian's aapt: R.java for the app's package and for
# each library package that has resources, and the resource package (plus test_config data) for Robolectric.
# Usage: android-resources.sh AARS_DIR BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
aars=$1 build=$2 framework=$3
base=$(cd "$(dirname "$0")/../.." && pwd)

merge_classes() { # dir-of-aars out-jar
  local dir=$1 out=$2 merged=$1/merged-classes
  [ "$out" -nt "$dir" ] && [ -z "$(find "$dir" -maxdepth 1 -name '*.aar' -newer "$out")" ] && return 0
  rm -rf "$merged" && mkdir -p "$merged"
  for aar in "$dir"/*.aar; do
    local name; name=$(basename "$aar" .aar)
    rm -rf "$dir/$name" && mkdir -p "$dir/$name"
    (cd "$dir/$name" && jar xf "$aar")
    for jar in "$dir/$name/classes.jar" "$dir/$name"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$merged" && jar xf "$jar")
    done
  done
  rm -rf "$merged/META-INF"
  jar cf "$out" -C "$merged" .
}
merge_classes "$aars" "$aars/aar-classes.jar"
merge_classes "$aars/test" "$aars/test/aar-test-classes.jar"

# aapt: the app's res first, then each library's res as an overlay
res_args=(-S "$base/src/main/res")
packages=()
for manifest in "$aars"/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
gen=$build/generated-sources/aapt
mkdir -p "$gen" "$build/android"
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" -F "$build/android/resources.ap_"
