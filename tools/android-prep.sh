#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (see shared facts in the README):
# - each AAR's classes.jar and libs/*.jar unzipped onto the class paths (test-only AARs onto the
#   test class path);
# - one aapt link of the app's and the libraries' resources into target/resources.ap_, with the
#   libraries' R classes compiled into target/classes; the app keeps its own R.java, which must
#   give the same ids;
# - Robolectric's test_config.properties pointing at the manifest and the resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/gen $T/assets

if [ ! -f $T/aar/.unpacked ]; then
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    d=$T/aar/x/$name
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> in values nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  done
  touch $T/aar/.unpacked
fi

res=() pkgs=()
for aar in $T/aar/main/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
rm -rf $T/gen/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

gen=$T/gen/com/daltaren/realtimesolar/R.java
for f in $(grep -o '[A-Za-z_]*=0x7f[0-9a-f]*' src/main/java/com/daltaren/realtimesolar/R.java); do
  grep -q " $f;" "$gen" || { echo "R.java: $f differs from aapt's ids" >&2; exit 1; }
done
rm "$gen"
# androidx.core's R lost ColorStateListItem_android_lStar with the attribute above.
sed -i 's/public static final int ColorStateListItem_android_alpha=/public static final int ColorStateListItem_android_lStar=0;\n&/' \
  $T/gen/androidx/core/R.java
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.daltaren.realtimesolar
PROPS
