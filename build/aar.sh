#!/usr/bin/env bash
# Unpacks the libraries' AARs that Maven copied to target/aar: their classes go onto the class path
# (target/classes, or target/test-classes for androidx.test), their resources beside the app's.
# Then one aapt run makes R for the app and every library package, and the resource package
# that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
aars=target/aar
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
res=(); packages=()
# support-compat last: its android.support.v4 classes must win over androidx.core's copies.
for aar in $(ls $aars/*.aar | grep -v support-compat) $(ls $aars/*.aar | grep support-compat); do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $(basename "$dir") in androidx.test.*) out=target/test-classes ;; *) out=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    case $(basename "$dir") in
        androidx.core.core-*|androidx.coordinatorlayout.*|androidx.test.*) ;;
        *) [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res") ;;
    esac
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx fr.velrolin.kingjouet | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=fr.velrolin.kingjouet
PROPS
