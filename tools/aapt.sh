#!/usr/bin/env bash
# Android resources without AGP: unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>/,
# puts their classes on the class path (target/classes or target/test-classes), compiles app + AAR resources
# with Debian's aapt2 (apt-get install aapt android-framework-res unzip), generates R.java for the app and for
# every AAR package that has resources, and writes Robolectric's test_config.properties.
# usage: aapt.sh <target dir> <basedir> <app package> <android-all jar>
set -euo pipefail; shopt -s nullglob
T=$1; B=$2; APP=$3; ANDROID_ALL=$4
FW=/usr/share/android-framework-res/framework-res.apk      # API 29, Debian's
A=$T/aapt; rm -rf "$A" "$T/generated-sources/aapt"; mkdir -p "$A/flat" "$A/shim/res/values" "$T/generated-sources/aapt"

# 1. AndroidX references framework attrs newer than API 29 (android:attr/lStar, ...). Build a compile-time-only
#    "android" package (aapt1 -x = package id 0x01) declaring every attr of android.R.attr in android-all (API 35)
#    whose id is above API 29's last one, with its real id. Link sees it via a second -I; it is not in the output.
last=$(aapt dump resources "$FW" | sed -n 's/.*spec resource 0x\(0101[0-9a-f]*\) android:attr\/.*/\1/p' | sort | tail -1)
unzip -q -o "$ANDROID_ALL" 'android/R$attr.class' -d "$A/shim/cls"
{ echo '<resources>'
  javap -constants -cp "$A/shim/cls" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
    while read -r n id; do
      if [ "$id" -gt $((16#$last)) ]; then printf '<attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"; fi
    done
  echo '</resources>'; } > "$A/shim/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/shim/AndroidManifest.xml"
aapt package -x -f -M "$A/shim/AndroidManifest.xml" -S "$A/shim/res" -F "$A/shim.apk"

# 2. unpack the AARs; classes.jar (+ libs/*.jar) into target/classes (compile scope) or target/test-classes (test)
for s in compile test; do
  out=$T/classes; [ $s = test ] && out=$T/test-classes
  for f in "$T"/aar/$s/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi; done
  done
done

# 3. compile each compile-scope AAR's res/ and the app's res/; AARs with a non-empty R.txt need an R class
R=(); P=()
for d in "$T"/aar/compile/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$A/flat/$n.zip"; R+=(-R "$A/flat/$n.zip"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt2 compile --dir "$B/src/main/res" -o "$A/flat/app.zip"

# 4. link: overlays in order, app last so it wins; the same R.java is emitted for the app and each AAR package.
#    --warn-manifest-validation: Debian's aapt2 2.19 predates <queries> (API 30) and would reject it
aapt2 link -o "$A/resources.ap_" --manifest "$B/src/main/AndroidManifest.xml" -I "$FW" -I "$A/shim.apk" \
  --warn-manifest-validation --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 $([ -d "$B/src/main/assets" ] && echo -A "$B/src/main/assets") \
  --java "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${P[*]}")" "${R[@]}" -R "$A/flat/app.zip"

# 5. Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$A/resources.ap_
android_custom_package=$APP
X
