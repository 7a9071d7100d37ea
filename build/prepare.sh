#!/bin/bash
# Unpacks the AAR dependencies (Maven puts no AAR on a class path) and runs aapt, which makes R for
# the app and for every library package and the compiled resources Robolectric loads. Work that is
# up to date is skipped.
# Usage: prepare.sh <target dir> <framework-res.apk>
set -e
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
unpack() { # aar, where its classes go
    local dir="$target/aars/x/$(basename "$1" .aar)"
    if [ "$1" -nt "$dir/.done" ] || [ ! -f "$2/.${dir##*/}" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || true
        done
        touch "$dir/.done" "$2/.${dir##*/}"
    fi
    if [ "$2" = "$target/classes" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
apk="$target/resources.ap_"
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$apk" | head -1)" ]; then
    exit 0
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -J "$target/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$apk.tmp"
mv "$apk.tmp" "$apk"
