#!/usr/bin/env bash
# Unpacks the classes of the AARs that Maven copied to TARGET/aars into TARGET/classes, then compiles
# src/main/res with each AAR's resources by Debian's aapt: R sources in TARGET/generated-sources/r (for
# the app and each library package that reads its own R) and the resource package TARGET/resources.ap_.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res"
res_args=(-S "$root/src/main/res") packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null && \
    unzip -qo "$target/aar-res/$name/classes.jar" -d "$target/classes"
  if unzip -Z1 "$aar" | grep '^res/.*[^/]$' >/dev/null; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    res_args+=(-S "$target/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  "${res_args[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
