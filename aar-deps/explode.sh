#!/bin/bash
# Unpacks each AAR in $1/aar-files into $1/aars/<name>/ and its jars into $1/classes.
set -e
target=$1
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    [ "$aar" -nt "$dir" ] || continue
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
done
rm -f "$target/classes/META-INF/MANIFEST.MF"
