#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): Maven cannot put an .aar on the classpath, so each aar
# copied to target/aars is unpacked, its classes go into target/classes, and aapt writes R for the
# app and for every aar's package, and target/resources.ap_, the resource package Robolectric reads.
# Arguments: the aapt command and the framework-res.apk it builds against.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=''
pkgs=''
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes -x 'META-INF/*'
    done
    [ ! -d "$d/res" ] || res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# The app's res comes first: the leftmost -S wins.
"$1" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res $res -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${pkgs#:}"
