#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# the classes of the AARs onto the class paths, Debian's aapt over the app's and the AARs'
# resources (R classes and the binary resource apk), and Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"
TARGET="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
WORK="$TARGET/android"
rm -rf "$WORK" "$TARGET/generated-sources/aapt" "$TARGET/generated-test-sources/aapt"
mkdir -p "$WORK/res" "$WORK/manifest" "$WORK/r" "$WORK/assets" "$TARGET/classes" "$TARGET/test-classes" \
    "$TARGET/generated-sources/aapt" "$TARGET/generated-test-sources/aapt"

# Framework attributes known to API 29; the AARs' newer ones are filtered out below.
aapt dump resources "$FRAMEWORK" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$WORK/known-attrs.txt"

RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
TEST_PACKAGES=()
TEST_ACTIVITIES=""
for scope in main test; do
    [ -d "$TARGET/aar/$scope" ] || continue
    out="$TARGET/classes"
    [ "$scope" = test ] && out="$TARGET/test-classes"
    for aar in "$TARGET/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$WORK/aar/$name"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$WORK/res/$name"
            RES_ARGS+=(-S "$WORK/res/$name")
        fi
        if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then
            if [ "$scope" = test ]; then TEST_PACKAGES+=("$pkg"); else PACKAGES+=("$pkg"); fi
        fi
        if [ "$scope" = test ]; then
            TEST_ACTIVITIES+=$(perl -0ne 'while (/(<activity\b[^>]*\/>)/g) { print "$1\n" }' "$dir/AndroidManifest.xml")
        fi
    done
done

# The app manifest plus the test AARs' activities (Robolectric reads activities from the compiled apk).
perl -0pe 'BEGIN { $a = shift } s/(<\/application>)/$a\n    $1/' "$TEST_ACTIVITIES" \
    "$BASE/src/main/AndroidManifest.xml" > "$WORK/manifest/AndroidManifest.xml"

# What aapt of API 29 cannot encode: <id name=""/> shorthand, and attributes newer than API 29.
find "$WORK/res" -name '*.xml' -print0 | xargs -0 perl -0 -i -pe '
    BEGIN { local $/ = "\n"; open my $f, "<", "'"$WORK/known-attrs.txt"'"; %k = map { chomp; $_ => 1 } <$f>; close $f }
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<item name="android:(\w+)"[^>]*>.*?<\/item>/$k{$1} ? $& : ""/gse;
    s/<attr name="android:(\w+)"\s*\/>/$k{$1} ? $& : ""/ge;
    s/\sandroid:(\w+)="[^"]*"/$k{$1} ? $& : ""/ge;'
perl -i -pe '
    BEGIN { local $/ = "\n"; open my $f, "<", "'"$WORK/known-attrs.txt"'"; %k = map { chomp; $_ => 1 } <$f>; close $f }
    s/\sandroid:(\w+)="[^"]*"/$k{$1} ? $& : ""/ge;' "$WORK/manifest/AndroidManifest.xml"

ALL=("${PACKAGES[@]}" "${TEST_PACKAGES[@]}")
EXTRA=$(IFS=:; echo "${ALL[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$WORK/manifest/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
    -J "$WORK/r" --extra-packages "$EXTRA" -F "$WORK/resources.ap_"

# Library R classes go to the generated sources (the test AARs' to the test sources).
for pkg in "${ALL[@]}"; do
    rel="${pkg//.//}/R.java"
    dest="$TARGET/generated-sources/aapt"
    for t in "${TEST_PACKAGES[@]}"; do [ "$t" = "$pkg" ] && dest="$TARGET/generated-test-sources/aapt"; done
    mkdir -p "$dest/$(dirname "$rel")"
    perl -pe 's/^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\w+);)/$1\n        public static final int ColorStateListItem_android_lStar=$2;/' \
        "$WORK/r/$rel" > "$dest/$rel"
done

# The checked-in app R.java must match what aapt assigned (res/values/public.xml pins the ids).
APP_R="$BASE/src/main/java/com/solrelix/app/R.java"
GEN_R="$WORK/r/com/solrelix/app/R.java"
perl -ne 'if (/class (\w+)/) { $c = $1 } if (/int (\w+)\s*=\s*(0x[0-9a-f]+)/) { print "$c.$1 $2\n" }' "$APP_R" | while read -r field id; do
    cls="${field%%.*}"; fname="${field#*.}"
    got=$(perl -ne 'if (/class (\w+)/) { $c = $1 } if ($c eq "'"$cls"'" && /int '"$fname"'\s*=\s*(0x[0-9a-f]+)/) { print $1 }' "$GEN_R")
    if [ "$got" != "$id" ]; then
        echo "R.$field is $id in src but aapt assigned ${got:-nothing}" >&2
        exit 1
    fi
done

ASSETS="$WORK/assets"
[ -d "$BASE/src/main/assets" ] && ASSETS="$BASE/src/main/assets"
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$WORK/manifest/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$WORK/resources.ap_
android_custom_package=com.solrelix.app
EOF
