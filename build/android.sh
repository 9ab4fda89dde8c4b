#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, resources for aapt), links the resources
# with aapt into R sources and a resource package, and tells Robolectric where they are.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$base/src/main/res")
packages=com.galtavik.android.ui

unpack() { # unpack <aar folder> <classes folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # the test scope repeats the main AARs; only its own ones are unpacked there
        if [ "$1" != "$out/aar/main" ] && [ -e "$out/aar/main/${aar##*/}" ]; then continue; fi
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt 10 does not know the <id name=".."/> tag
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            # androidx.cardview's R is part of the sources
            if [ "$pkg" != androidx.cardview ]; then packages+=":$pkg"; fi
        fi
    done
}

unpack "$out/aar/main" "$out/classes"
unpack "$out/aar/test" "$out/test-classes"

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.drabezo.nicviewfamily
PROPS
