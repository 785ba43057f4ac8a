#!/usr/bin/env bash
# Android build steps Maven lacks: puts each AAR's classes on the class path (target/classes),
# compiles the app's, the stubs' and the AARs' resources with Debian's aapt2, links them against
# Debian's framework-res.apk into target/resources.ap_ with R classes for every package, and
# points Robolectric at them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/compiled-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
links=() packages=(libs.mjn.prettydialog)
for file in "$t"/aar/*.aar; do
  name=$(basename "$file" .aar) aar=$t/aar/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -oq "$aar/classes.jar" -d "$t/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    [ -f "$t/compiled-res/$name.zip" ] || aapt2 compile --dir "$aar/res" -o "$t/compiled-res/$name.zip"
    links+=(-R "$t/compiled-res/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
for res in stubs/res src/main/res; do
  rm -f "$t/compiled-res/${res//\//_}.zip"
  aapt2 compile --dir "$res" -o "$t/compiled-res/${res//\//_}.zip"
  links+=(-R "$t/compiled-res/${res//\//_}.zip")
done
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.bellara.xstitchplus
PROPS
