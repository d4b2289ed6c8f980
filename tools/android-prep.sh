#!/usr/bin/env bash
# Makes AARs and Android resources usable by a plain Maven/Kotlin/Robolectric build.
# Run by the pom (maven-antrun-plugin <exec>, phase generate-sources) after maven-dependency-plugin
# has copied every AAR (transitive ones included) into target/aars/main (compile+runtime scope)
# and target/aars/test (test-only scope).
#   1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes (main AARs)
#      or target/test-classes (test-only AARs), which are on Maven's class paths;
#   2. aapt (Debian's aapt 1): R.java for the app package AND for every AAR's package (library
#      code such as androidx.lifecycle reads its own R.id.*), resources.ap_ with all resources;
#   3. com/android/tools/test_config.properties for Robolectric's binary resource mode (4.18.1 reads
#      exactly android_merged_manifest, android_resource_apk, android_custom_package; assets travel
#      inside resources.ap_ via aapt -A).
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
build=$1 manifest=$2 res=$3 assets=$4 pkg=$5 framework=$6
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-prep: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

aars=$build/aars
exploded=$build/aars-exploded
gen=$build/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$build/classes" "$build/test-classes"

res_args=()
packages=()
for scope in main test; do
  out=$build/classes
  [ "$scope" = test ] && out=$build/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$exploded/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2-only syntax that aapt 1 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
      # and android:lStar (API 31) is unknown to Debian's API-29 framework-res.apk: declared locally
      # under a name that yields the same R field (R.styleable.ColorStateListItem_android_lStar).
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -n 1)
    [ -n "$p" ] && packages+=("$p")
  done
  # a stray JPMS descriptor would turn the class folder into a named module
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done

# The manifest aapt and Robolectric read: a copy with Gradle's ${applicationName} placeholder filled
# in and, for AGP-8-style manifests without one, package="$pkg" added (aapt 1 needs it, and it
# needs the file to be called AndroidManifest.xml). No manifest merging with the AARs' manifests.
mkdir -p "$build/manifest"
merged=$build/manifest/AndroidManifest.xml
# mediaProcessing (API 35) is a foregroundServiceType flag that Debian's API-29 framework-res does
# not know; aapt 1 gets the rest of the flags.
sed -e 's/\${applicationName}/android.app.Application/g' -e 's/|mediaProcessing"/"/g' "$manifest" > "$merged"
grep -qzP '<manifest[^>]*\bpackage=' "$merged" || sed -i "0,/<manifest/s//<manifest package=\"$pkg\"/" "$merged"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | { grep -vx -e '' -e "$pkg" || true; } | paste -sd: -)
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")

aapt package -f -m --auto-add-overlay \
  -M "$merged" -S "$res" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" -F "$build/resources.ap_" \
  --custom-package "$pkg" ${extra:+--extra-packages "$extra"}

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$merged
android_resource_apk=$build/resources.ap_
android_custom_package=$pkg
PROPS
echo "android-prep: $(ls "$aars"/main/*.aar 2>/dev/null | wc -l) main AARs, $(ls "$aars"/test/*.aar 2>/dev/null | wc -l) test AARs, R for $pkg + ${#packages[@]} AAR packages"
