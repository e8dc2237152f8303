#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and compiles the app's and their resources with aapt:
# the R classes of each package and target/resources.ap_ for Robolectric.
set -euo pipefail
t=${1:-target}
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r
res=(); packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    # an AAR built on the support library is rewritten to AndroidX (build/jetifier.rules), as Gradle's jetifier does
    if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -ac 'android/support/v7/widget')" != 0 ]; then
        java -cp "$t/tools/*" org.pantsbuild.jarjar.Main process build/jetifier.rules "$d/classes.jar" "$d/classes-x.jar"
        mv "$d/classes-x.jar" "$d/classes.jar"
        [ -d "$d/res" ] && grep -rl 'android\.support\.v7\.widget' "$d/res" | xargs -r sed -i \
            -e 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g' \
            -e 's/android\.support\.v7\.widget\.AppCompat/androidx.appcompat.widget.AppCompat/g'
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/aar-classes
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes; done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
