#!/usr/bin/env bash
# Unpacks the support-library AARs for the class path and generates R with aapt.
# Usage: android-prep.sh <basedir> <builddir> <aapt> <framework-res.apk>
set -euo pipefail
base=$1 build=$2 aapt=$3 framework=$4

# Unzips each AAR of $1 next to itself and its classes into $2.
unpack() {
    local dir=$1 classes=$2 aar name list
    mkdir -p "$classes"
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=${aar%.aar}
        rm -rf "$name" && mkdir -p "$name"
        unzip -q -o "$aar" -d "$name"
        [ -f "$name/classes.jar" ] || continue
        list=$(unzip -Z1 "$name/classes.jar")
        if grep -qv '^META-INF/' <<<"$list"; then
            if grep -q '^META-INF/' <<<"$list"; then
                unzip -q -o "$name/classes.jar" -x 'META-INF/*' -d "$classes"
            else
                unzip -q -o "$name/classes.jar" -d "$classes"
            fi
        fi
    done
}
unpack "$build/aar" "$build/classes"
unpack "$build/aar-test" "$build/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$build"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$build/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
