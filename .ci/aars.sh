#!/usr/bin/env bash
# Unpacks the AARs in target/aars.txt into target/(test-)classes and runs aapt for R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
while read -r scope aar; do
  d=$t/aar/$(basename "$aar" .aar) out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ "$scope" != test ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done < <(sed -n 's/.*:\([a-z]*\):\(\/.*\.aar\).*/\1 \2/p' "$t/aars.txt")

[ -d src/main/assets ] && res=(-A src/main/assets "${res[@]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$t/resources.ap_" \
  "android_custom_package=com.emplre.hellogg.plf" > "$t/test-classes/com/android/tools/test_config.properties"
