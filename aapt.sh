#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the androidx AARs onto the class paths, makes R and the
# resources APK with Debian's aapt, and tells Robolectric where they are.
# $1 = the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars $t/generated-sources/aapt
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/android

res=() packages=()
unpack() { # $1 = list file of AARs, $2 = class folder
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$t/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
  done
}
for dir in $(unpack $t/aars-app.txt $t/classes) $(unpack $t/aars-test.txt $t/test-classes); do
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know AAPT2's <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

manifest=$PWD/src/main/AndroidManifest.xml
apk=$PWD/$t/android/resources.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res[@]}" \
  -I "$1" -J $t/generated-sources/aapt ${extra:+--extra-packages "$extra"} -F "$apk"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$apk
android_merged_manifest=$manifest
android_custom_package=net.melvono.adm
EOF
