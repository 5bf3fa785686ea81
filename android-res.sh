#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes where javac (main) and the tests (test) see them, makes R and target/resources.ap_
# with Debian's aapt, and writes Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")"
top=$PWD
res=(-S src/main/res)
packages=""
for scope in main test; do
  out=$top/target/classes
  [ "$scope" = test ] && out=$top/target/test-classes
  mkdir -p "$out"
  for aar in target/aars/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && jar xf "$top/$jar")
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "${packages#:}" -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.valtalio.systemmnet.mcpointcard
EOF
