#!/bin/bash
# Runs Debian's aapt over the app's and the AARs' resources: R.java for ed.com.audio05
# and for each AAR's package, and the resource apk that Robolectric loads.
# Unpacks the AARs' classes where kotlinc and the tests see them.
set -e
target=$1
mkdir -p "$target/classes" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}/
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
    if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then
        # aapt 1 reads no <id name="..."/>
        grep -rl '<id name=' "$aar"res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
