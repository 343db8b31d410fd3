#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AAR dependencies onto the class
# paths, compiles the resources with Debian's aapt (making R) and points Robolectric at the result.
# Called by maven-antrun-plugin: android.sh BASEDIR TARGET FRAMEWORK_RES "MAIN_AARS" "TEST_AARS"
set -euo pipefail
base=$1 target=$2 framework=$3 main_aars=$4 test_aars=$5
aar_dir=$target/aar
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes"

unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$aar_dir/$name
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$1" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
        # aapt v1 reads no aapt2 shorthand <id name=".."/>.
        if [ -d "$dir/res/values" ]; then
            sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
        fi
        touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
    echo "$dir"
}

res_args=() packages=()
for aar in $main_aars; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.cardview's R is committed with the sources.
        if [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
    fi
done
for aar in $test_aars; do unpack "$aar" "$target/test-classes" > /dev/null; done

# aapt v1 has no res/navigation: stage the app's res with each graph under xml/ and an alias.
staged=$target/res
rm -rf "$staged" && cp -r "$base/src/main/res" "$staged"
if [ -d "$staged/navigation" ]; then
    mkdir -p "$staged/xml" "$staged/values"
    {
        echo '<?xml version="1.0" encoding="utf-8"?>'
        echo '<resources>'
        for f in "$staged"/navigation/*.xml; do
            n=$(basename "$f" .xml)
            mv "$f" "$staged/xml/$n.xml"
            echo "    <item type=\"navigation\" name=\"$n\">@xml/$n</item>"
        done
        echo '</resources>'
    } > "$staged/values/navigation_aliases.xml"
    rmdir "$staged/navigation"
fi

extra=$(IFS=:; echo "uk.co.welvavel.common:${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$staged" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.lanveria.headsupa
PROPS
