#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to TARGET/aars, puts its classes into TARGET/classes and
# makes R and the resource apk with Debian's aapt: the app's res first, then each AAR's.
# Usage: aapt.sh TARGET
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
cd "$1"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=() packages=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
