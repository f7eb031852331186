#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, and runs Debian's aapt over
# the app's and the libraries' resources. Gives the libraries' R classes, the resource table
# Robolectric loads, and Robolectric's test_config.properties. The app's own R.java stays the one
# under src/main/java (res/values/public.xml keeps its ids).
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
x=$target/aar-x
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aar/all/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$x/$name
    unzip -qo "$aar" -d "$dir"
    # The app's AARs go to its classes, the rest (the tests' libraries) to the test classes.
    if [ -e "$target/aar/main/$(basename "$(dirname "$aar")")/$name.aar" ]; then
        out=$target/classes
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
    else
        out=$target/test-classes
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done

# aapt 10 knows neither <id name=".."/> nor API 31's android:lStar.
find "$x" -path '*/res/values*/*.xml' -print0 | xargs -0 sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
    -e '/<attr name="android:lStar"\/>/d'

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/ru/zentavex/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.zentavex
EOF
