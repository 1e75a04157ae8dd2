#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): unpacks the AAR dependencies that
# Maven copied, puts their classes on the class paths, and has Debian's aapt compile the app's and
# the libraries' resources into R.java files and a resource package that Robolectric reads.
# Usage: android-resources.sh <main aar dir> <test aar dir> <generated R sources dir>
set -euo pipefail
main_aars=$1
test_aars=$2
r_out=$3
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk

# R's ids are constants inlined into the app's and the tests' classes: compile those anew.
rm -rf "$work" "$r_out" "$target/classes/net/priveren/app" "$target/test-classes/net/priveren/app"
mkdir -p "$work" "$r_out" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$main_aars"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-only AARs (androidx.test's monitor for Robolectric) go to the test class path alone.
for aar in "$test_aars"/*.aar; do
    [ -f "$main_aars/$(basename "$aar")" ] && continue
    dir=$work/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" -J "$r_out" --extra-packages "$extra" \
    -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.priveren.app
PROPS
