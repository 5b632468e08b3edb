#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs Maven resolved, makes R with Debian's aapt and builds
# the native game stand-in. Arguments: the build directory and java.home.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

unpack() { # $1: the AAR list, $2: where its classes go
    local aar name dir
    for aar in $(tr ':' ' ' < "$1"); do
        name=$(basename "$aar" .aar)
        dir="$target/aar/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt reads no aapt2 <id name="x"/> items.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        echo "$dir"
    done
}

main_aars=$(unpack "$target/aar-main.txt" "$target/classes")
all_aars=$(cat "$target/aar-all.txt")
test_only=""
for aar in $(tr ':' ' ' <<< "$all_aars"); do
    dir="$target/aar/$(basename "$aar" .aar)"
    grep -qx "$dir" <<< "$main_aars" || test_only="$test_only:$aar"
done
echo "${test_only#:}" > "$target/aar-test.txt"
unpack "$target/aar-test.txt" "$target/test-classes" > /dev/null

res_args=()
packages="com.ralvenix.running_common"
for dir in $main_aars; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/app-resources.ap_"

gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libgame.so" "$base/stubs/native/game.c"
