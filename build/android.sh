#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes into target/classes, generates R and the resource package with
# aapt, builds the ndkutil JNI stand-in and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
res=(); pkgs=(com.library.decode com.google.zxing.client.android)
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libndkutil.so stubs/ndkutil/ndkutil.c
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alvavel.utikiscanner
P
# the newer builds that the stand-in server offers (stubs/server/apk/NAME/ → target/standin/NAME.APK)
mkdir -p $T/standin
for m in stubs/server/apk/*/AndroidManifest.xml; do
  aapt package -f -M "$m" -I /usr/share/android-framework-res/framework-res.apk -F $T/standin/$(basename "$(dirname "$m")").APK
done
