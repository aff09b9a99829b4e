#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and makes R and the resource apk with
# Debian's aapt; Robolectric finds both through test_config.properties.
set -euo pipefail
out=target
resources=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not read <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$out/test-classes/com/android/tools/test_config.properties"
