#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and compiles the app's
# and the libraries' resources with Debian's aapt into gpp.remote.viewer.R (and the libraries' R
# classes) and target/app-res.apk, which Robolectric reads. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of copied AARs, $2: folder of unpacked AARs, $3: classes folder
    mkdir -p "$2" "$3"
    for aar in "$1"/*/*.aar; do
        [ -e "$aar" ] || continue
        local dir="$2/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$3" -x 'META-INF/*' || true; fi
            done
        fi
    done
}
unpack $T/aar $T/aar-unpacked $T/classes
unpack $T/aar-test $T/aar-test-unpacked $T/test-classes

# Copies of the libraries' resources, with the forms aapt v1 rejects rewritten.
rm -rf $T/aar-res $T/res-ids
mkdir -p $T/aar-res $T/res-ids/values
res_args=(-S src/main/res)
packages=()
for dir in $T/aar-unpacked/*; do
    [ -d "$dir/res" ] || continue
    name=$(basename "$dir")
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    res_args+=(-S "$T/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# Every @+id in the app's and the libraries' XML, declared once, so forward @id references resolve.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[^"/<> ]+' src/main/res $T/aar-res 2>/dev/null | sed 's#@+id/##' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > $T/res-ids/values/ids.xml
res_args+=(-S $T/res-ids)

mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" -J $T/generated-sources/r --extra-packages "$extra" -F $T/app-res.apk

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=gpp.remote.viewer
PROPS
