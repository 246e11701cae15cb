#!/usr/bin/env bash
# Android build step without Gradle (run by Maven in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path, makes R
# with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/robolectric/.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml build -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi
rm -rf $T/aar-x $T/generated-sources/r $T/robolectric
mkdir -p $T/aar-x $T/generated-sources/r $T/robolectric $T/classes $T/test-classes
res_args=(); pkgs=()
for set in main test; do
  out=$T/classes; [ $set = test ] && out=$T/test-classes
  for aar in $T/aars/$set/*.aar; do
    d=$T/aar-x/$set/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ $set = main ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>##g' {} +
        res_args+=(-S "$d/res")
      fi
    fi
  done
done
rm -f $T/classes/module-info.class $T/test-classes/module-info.class
# Robolectric reads the manifest in the .ap_; the test host also needs the activity that
# ui-test-manifest would merge.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $T/robolectric/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M $T/robolectric/AndroidManifest.xml -I $FW \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/robolectric/resources.ap_
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's#(public static final int ColorStateListItem_lStar ?= ?)([0-9]+);#\1\2; public static final int ColorStateListItem_android_lStar = \2;#' {} +
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/robolectric/AndroidManifest.xml
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_custom_package=no.obmevel.meddetsamme
PROPS
touch "$STAMP"
