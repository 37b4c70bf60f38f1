#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt2, generates R for every package,
# puts the AARs' classes on the class path and writes Robolectric's test_config.properties.
# Run by Maven (generate-sources) from the project root; $1 is the framework-res.apk to link against.
set -euo pipefail
FRAMEWORK=$1
T=target
AAPT2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)
mkdir -p $T/aar $T/res-compiled $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      if unzip -l "$jar" | grep -q ' META-INF/'; then unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; else unzip -qo "$jar" -d $T/classes; fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/res-compiled/$name.zip ] || "$AAPT2" compile --dir "$dir/res" -o $T/res-compiled/$name.zip
    res_args+=(-R $T/res-compiled/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/res-compiled/app.zip
"$AAPT2" compile --dir src/main/res -o $T/res-compiled/app.zip
extra=$(IFS=:; echo "${packages[*]}")
"$AAPT2" link -o $T/app-res.apk -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --custom-package com.dradera.core --extra-packages "$extra" \
  --auto-add-overlay "${res_args[@]}" -R $T/res-compiled/app.zip
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=com.dradera.core
PROPS
