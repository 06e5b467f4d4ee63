#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs' classes into target/classes, links every AAR's and the
# app's resources with Debian's aapt2 into one resources.apk, writes R for the app and each library package,
# and tells Robolectric where that apk is.
set -euo pipefail
t=target; gen=$t/generated-sources/r; work=$t/aapt
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
links=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip"
    links+=(-R "$d.zip")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt2 compile --dir src/main/res -o "$work/app.zip"
aapt2 link -o "$work/resources.apk" -I "$t/android-all-14.jar" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$work/app.zip" -A src/main/assets --java "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" > "$work/link.log" 2>&1 || status=$?
grep -v "Unknown chunk type '200'" "$work/link.log" || true
[ "${status:-0}" = 0 ] || { echo "aapt2 link failed" >&2; exit 1; }
echo "android_resource_apk=$PWD/$work/resources.apk" > "$t/test-classes/com/android/tools/test_config.properties"
