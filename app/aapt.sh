#!/bin/bash
# Makes R.java for the app and for each library (Debian's aapt), the resource apk, and the
# test_config.properties through which Robolectric finds the manifest and resources.
# Arguments: project root, folder of exploded AARs, module target folder.
set -e
root=$1; aars=$2; target=$3
gen=$target/generated-sources/r
cfg=$target/generated-test-resources/robolectric/com/android/tools
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$cfg"
res=(); pkgs=()
for d in "$aars"/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    # AndroidX 1.0.0 duplicates the support library's resources: its R is made from those.
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $pkg != androidx.* ]]; then res+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx pelnenix.cpr_training_self | sort -u | paste -sd:)
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" "${assets[@]}" --extra-packages "$extra" -I "$framework" \
    -F "$target/resources.ap_"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS
