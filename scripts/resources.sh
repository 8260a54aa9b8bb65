#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, and makes the resource table of the app and its libraries with
# Debian's aapt, with the R classes of the library packages. The committed ir/norriren/app/R.java
# stays: res/values/public.xml gives its resources the same ids. Last it writes the test config
# through which Robolectric reads the resource table.
# Usage: scripts/resources.sh <capacitor's src/main>
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt

rm -rf "$target/aar-unpacked" "$gen" "$target/assets"
mkdir -p "$target/aar-unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/assets"

# Unpacks an AAR to target/aar-unpacked and its classes to the folder given.
unpack() {
  dir=$target/aar-unpacked/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2"
  done
}

for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-classes"; done

sources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 (API 29) takes neither <id> tags, nor attributes newer than its framework.
  find "$dir/res" -name '*.xml' -path '*/values*' \
    -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
  rm -rf "$dir"/res/values-v3[0-9]*
  sources+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${sources[@]}" -A "$target/assets" \
  -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

rm "$gen/ir/norriren/app/R.java"
# core's classes read android:lStar, dropped above; it gives the same value as core's own lStar.
sed -i -E 's/^( *public static int ColorStateListItem)_lStar = ([0-9]+);/&\n\1_android_lStar = \2;/' \
  "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=ir.norriren.app
EOF
