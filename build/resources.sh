#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts each unpacked AAR's classes into
# target/classes, makes R.java for the app and the AndroidX packages with Debian's aapt, and writes
# the config through which Robolectric loads the app's manifest and resources.
set -euo pipefail
t=target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aar/*.aar; do
  name=$(basename "$f" .aar)
  d="$t/aar/$name"
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt reads no <id> tag and no attribute newer than its framework: rewrite and drop those.
    rm -rf "$t/aar-res/$name"; cp -r "$d/res" "$t/aar-res/$name"
    find "$t/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
    res+=(-S "$t/aar-res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.brasarix.desktop
PROPS
