#!/bin/bash
# generate-sources step for an Android library built by plain Maven (no SDK, no Gradle).
#  0. wipe target/generated-sources/merged (refilled right after by maven-resources-plugin)
#  1. explode the AARs that maven-dependency-plugin copied (Maven itself cannot unpack '.aar'):
#       target/aar-files/main/*.aar -> target/aar/<name>/ ; its classes.jar + libs/*.jar -> target/classes
#       target/aar-files/test/*.aar -> target/aar-test/<name>/ ; classes -> target/test-classes
#  2. run Debian's aapt (v1) over the main program's res/ (+ res/ of every main AAR) and write
#       target/generated-sources/r/**/R.java   (R for this package + one per AAR package)
#       target/resources.ap_                   (binary resources + manifest that Robolectric loads)
#     With <host-package>, resources.ap_ is a host app's: its manifest and resource table take that
#     package, the SDK's relative class names made absolute; R stays <package>.
# usage: android-prep.sh <manifest> <res-dir> <target-dir> <package> [<host-package>]
set -euo pipefail
MANIFEST=$1; RES=$2; TARGET=$3; PKG=$4; HOST_PKG=${5:-}
FW=/usr/share/android-framework-res/framework-res.apk
shopt -s nullglob

explode() { # <aar-dir> <unpack-root> <classes-dir>
  local aar n d j
  mkdir -p "$3"
  for aar in "$1"/*.aar; do
    n=$(basename "$aar" .aar); d=$2/$n
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
# stale copies of deleted/renamed sources must not survive in the merged source tree
rm -rf "$TARGET/generated-sources/merged"

explode "$TARGET/aar-files/main" "$TARGET/aar" "$TARGET/classes"
explode "$TARGET/aar-files/test" "$TARGET/aar-test" "$TARGET/test-classes"

if [ -n "$HOST_PKG" ]; then
  mkdir -p "$TARGET/host"
  sed -e "s/package=\"$PKG\"/package=\"$HOST_PKG\"/" -e "s/android:name=\"\./android:name=\"$PKG./g" \
    "$MANIFEST" > "$TARGET/host/AndroidManifest.xml"
  MANIFEST=$TARGET/host/AndroidManifest.xml
fi

RDIR=$TARGET/generated-sources/r
rm -rf "$RDIR"; mkdir -p "$RDIR"
args=(package -f -m --auto-add-overlay --non-constant-id
      -M "$MANIFEST" -I "$FW" --custom-package "$PKG"
      -J "$RDIR" -F "$TARGET/resources.ap_")
if [ -d "$RES" ]; then args+=(-S "$RES"); fi
extra=()
for d in "$TARGET"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")
    if [ -n "$pkg" ]; then extra+=("$pkg"); fi
  fi
done
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
echo "[android-prep] aapt ${args[*]}"
aapt "${args[@]}"
