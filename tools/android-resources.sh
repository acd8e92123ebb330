#!/usr/bin/env bash
# Build step called by pom.xml: puts the AARs' classes on the class path, makes R and the resource apk
# with Debian's aapt, and writes the config through which Robolectric finds them.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
res_args=(-S "$base/src/main/res")
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
find "$out/aars" -mindepth 1 -maxdepth 1 -type d -exec rm -rf {} +
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then
    case "$aar" in
      */androidx.test.*) unzip -qo "$aar/classes.jar" -d "$out/test-classes" ;;
      *) unzip -qo "$aar/classes.jar" -d "$out/classes" ;;
    esac
  fi
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat:com.makeramen.roundedimageview
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.evvito
PROPS
