#!/usr/bin/env bash
# Links the app's resources the way Gradle would, for a Maven build: unpacks each AAR that Maven
# copied to target/aar, puts its classes on the class path (target/classes, or target/test-classes
# for test-only AARs), runs Debian's aapt v1 over the app's and the AARs' res/ to make R classes
# and the resource APK, and writes the test_config.properties through which Robolectric finds them.
# Usage: tools/aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
classes=$target/classes; testClasses=$target/test-classes; work=$target/aar-unpacked
rm -rf "$work"; mkdir -p "$classes" "$testClasses" "$work" "$target/r-gen"
resArgs=(-S "$base/src/main/res"); pkgs=()
for scope in main test; do
    dest=$classes; [ "$scope" = test ] && dest=$testClasses
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
        done
        [ "$scope" = main ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 does not know the <id name="x"/> shorthand that newer AARs use.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            resArgs+=(-S "$dir/res")
        fi
    done
done
# aapt v1 rejects android:foregroundServiceType; Robolectric reads the untouched manifest.
mkdir -p "$target/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$target/aapt/AndroidManifest.xml" "${resArgs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/r-gen" -F "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$target/r-gen" -name R.java)
mkdir -p "$testClasses/com/android/tools"
cat > "$testClasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torverel.app
PROPS
