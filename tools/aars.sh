#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, and one aapt run compiles the app's and their resources into R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
fw="$1"
mkdir -p target/aar target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aars/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$d/assets" ] && mkdir -p target/assets && cp -r "$d/assets/." target/assets/
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
assets=$( [ -d target/assets ] && echo target/assets )
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
${assets:+-A "$assets"} -I "$fw" -J target/generated-sources/r --extra-packages "$extra" -F target/resources.ap_
