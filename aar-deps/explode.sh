#!/bin/bash
# Unpacks each AAR in $1/aar-files into $1/aars/<name>/ and its jars into $1/classes; the test
# AARs in $1/test-aar-files go the same way into $1/test-aars and $1/test-aar-classes.
set -e
target=$1
explode() {
    mkdir -p "$target/$2" "$target/$3"
    for aar in "$target/$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$target/$2/$(basename "$aar" .aar)"
        [ "$aar" -nt "$dir" ] || continue
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$target/$3" && jar xf "$j")
        done
    done
    rm -f "$target/$3/META-INF/MANIFEST.MF"
}
explode aar-files aars classes
explode test-aar-files test-aars test-aar-classes
