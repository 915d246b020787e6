#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes
# or target/test-classes by scope), then makes R and the resource package with aapt, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in compile runtime test; do
    [ -d "$target/aars/$scope" ] || continue
    case $scope in test) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "$dir/classes.jar")
        fi
        if [ "$scope" != test ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
