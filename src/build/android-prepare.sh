#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs (their classes into target/classes), makes R.java and
# target/resources.ap_ with aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
mkdir -p target/aar target/r target/test-classes/com/android/tools
RES=(-S src/main/res)
PKGS=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes; done
  [ ! -d "$d/res" ] || RES+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -f target/classes/META-INF/*.SF target/classes/META-INF/*.RSA target/classes/META-INF/*.DSA
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.shop.kousekki
PROPS
