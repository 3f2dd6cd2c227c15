#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): does what the Android tools would.
# Unpacks the classes of the AARs that copy-dependencies laid in target/aar (main ones into
# target/classes, test-only ones into target/test-classes), then links src/main/res with theirs by
# aapt into target/resources.ap_ and their R classes. The app's own R.java stays in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
out=target
gen=$out/generated-sources/aapt
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/classes" "$out/test-classes" "$gen"

res=()
packages=()
for aar in $(cd "$out/aar/test" && find . -name '*.aar' | sort); do
    dir=$out/aar-unpacked/${aar%.aar}
    mkdir -p "$dir"
    unzip -qo "$out/aar/test/$aar" -d "$dir"
    if [ -e "$out/aar/main/$aar" ]; then
        classes=$out/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    else
        classes=$out/test-classes
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$out/resources.ap_"
rm "$gen/net/garvoto/android/aiisreturdelete/R.java"
