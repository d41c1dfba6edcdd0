#!/usr/bin/env bash
# Resource step of the Maven build, run twice by maven-antrun-plugin in generate-sources,
# with Google's manifest merger run between the two:
#
#   android-resources.sh prepare BASEDIR BUILD_DIR APP_PACKAGE   (APP_PACKAGE: the package R is generated in)
#     1. unpacks each AAR that maven-dependency-plugin copied to BUILD_DIR/aars/{main,test};
#        its classes.jar (and libs/*.jar) go into target/classes (test AARs: target/test-classes)
#     2. expands <macro> resources, which Debian's aapt2 (Android 10) does not know
#     3. builds the framework delta: public API 30..35 resources at their API 35 IDs (aapt -x)
#     4. aapt2-compiles the resources of every AAR and of src/main/res
#     5. writes the list of AAR manifests for the merger (android-res/manifest-libs.properties)
#   android-resources.sh link BASEDIR BUILD_DIR APP_PACKAGE
#     6. links everything as overlays (dependencies first, the app last) with the merged manifest
#        against framework-res.apk (API 29) + the delta: android-res/resources.ap_, the app's R.java
#     7. writes one R.java per library package from the library's R.txt, with the final IDs
#     8. writes com/android/tools/test_config.properties for Robolectric's binary resources mode
#
# Tools: Debian's aapt and aapt2 (package aapt), framework-res.apk (android-framework-res),
# unzip (or python3), tsort, awk, sed.
set -euo pipefail

phase=$1
basedir=$2
target=$3
app_package=$4
aapt=${AAPT:-aapt}
aapt2=${AAPT2:-aapt2}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

aars=$target/aars
out=$target/android-res
gen=$target/generated-sources/r
classes=$target/classes
test_classes=$target/test-classes

extract() { # extract ZIP DEST [PATTERN...] [-x PATTERN...]
    local zip=$1 dest=$2
    shift 2
    if command -v unzip >/dev/null 2>&1; then
        unzip -q -o "$zip" "$@" -d "$dest" 2>/dev/null || [ $? -eq 11 ] # 11: no entry matched
    else
        python3 - "$zip" "$dest" "$@" <<'PY'
import fnmatch, sys, zipfile
z = zipfile.ZipFile(sys.argv[1]); args = sys.argv[3:]
inc = args[:args.index('-x')] if '-x' in args else args
exc = args[args.index('-x') + 1:] if '-x' in args else []
for n in z.namelist():
    if (not inc or any(fnmatch.fnmatch(n, p) for p in inc)) and not any(fnmatch.fnmatch(n, p) for p in exc):
        z.extract(n, sys.argv[2])
PY
    fi
}

# <macro name="m">value</macro> is a compile-time alias: replace every @macro/m by its value
expand_macros() { # RES_DIR
    local res=$1 files
    files=$(grep -rl '<macro ' "$res" || true)
    [ -n "$files" ] || return 0
    # shellcheck disable=SC2086
    sed -n 's#^.*<macro name="\([^"]*\)">\(.*\)</macro>.*$#\1\t\2#p' $files |
        awk -F '\t' '{ v = $2; gsub(/[\\|&]/, "\\\\&", v);
                       printf "s|@macro/%s\\([^A-Za-z0-9_.]\\)|%s\\1|g\n", $1, v }' > "$out/macros.sed"
    grep -rlZ '@macro/' "$res" | xargs -0 -r sed -i -f "$out/macros.sed"
    # shellcheck disable=SC2086
    sed -i '/<macro name=.*<\/macro>/d' $files
    if grep -rq '@macro/' "$res"; then echo "unexpanded @macro/ left in $res" >&2; exit 1; fi
}

# main AARs, dependencies before dependents (dependency:tree -DoutputType=tgf has lines
# "<id> group:artifact:type:version:scope", then '#', then edges "<from> <to> <label>")
ordered_libs() {
    awk '
        /^#/ { edges = 1; next }
        !edges { split($2, c, ":"); name[$1] = c[1] "." c[2] "-" c[4]; next }
        edges  { print name[$2], name[$1] }
    ' "$aars/deps.tgf" | tsort > "$out/order.txt"
    { grep -vxFf "$out/order.txt" "$out/main-aars.txt" || true; grep -xFf "$out/main-aars.txt" "$out/order.txt"; }
}

prepare_resources() {
    rm -rf "$out" "$gen" "$aars/unpacked"
    mkdir -p "$out/flat" "$gen" "$classes" "$test_classes" "$aars/unpacked"
    : > "$out/main-aars.txt"

    # 1. unpack
    local scope aar dir dest jar lib
    for scope in main test; do
        for aar in "$aars/$scope"/*.aar; do
            [ -e "$aar" ] || continue
            dir=$aars/unpacked/$(basename "$aar" .aar)
            mkdir -p "$dir"
            extract "$aar" "$dir" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt'
            dest=$classes
            [ "$scope" = test ] && dest=$test_classes
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && extract "$jar" "$dest" -x 'META-INF/MANIFEST.MF'
            done
            [ "$scope" = main ] && basename "$aar" .aar >> "$out/main-aars.txt"
        done
    done

    # 2. macros
    for dir in "$aars"/unpacked/*/; do
        [ -d "$dir/res" ] && expand_macros "$dir/res"
    done

    # 3. framework delta
    "$aapt" package -f -x \
        -M "$basedir/src/build/framework-delta/AndroidManifest.xml" \
        -S "$basedir/src/build/framework-delta/res" \
        -F "$out/framework-delta.apk"

    # 4. compile resources
    ordered_libs > "$out/libs.txt"
    for lib in $(cat "$out/libs.txt"); do
        dir=$aars/unpacked/$lib
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            "$aapt2" compile --dir "$dir/res" -o "$out/flat/$lib.zip"
        fi
    done
    "$aapt2" compile --dir "$basedir/src/main/res" -o "$out/flat/app.zip"

    # 5. manifests to merge
    printf 'manifest.libs=%s\n' "$(sed "s|.*|$aars/unpacked/&/AndroidManifest.xml|" "$out/libs.txt" | paste -sd: -)" \
        > "$out/manifest-libs.properties"
}

link_resources() {
    local lib dir pkg overlays=()
    : > "$out/lib-packages.txt"
    for lib in $(cat "$out/libs.txt"); do
        dir=$aars/unpacked/$lib
        [ -f "$out/flat/$lib.zip" ] && overlays+=(-R "$out/flat/$lib.zip")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # a library gets an R class if its R.txt lists symbols (its own, or also its dependencies')
        if [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && [ -s "$dir/R.txt" ]; then
            printf '%s %s\n' "$pkg" "$dir/R.txt" >> "$out/lib-packages.txt"
        fi
    done

    # 6. link (aapt2 warns about the two 'android' packages having different entry counts, and, with
    # --warn-manifest-validation, about manifest elements newer than Android 10 such as <queries>)
    "$aapt2" link \
        -o "$out/resources.ap_" \
        -I "$framework" -I "$out/framework-delta.apk" \
        --manifest "$out/AndroidManifest.xml" \
        --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" \
        --warn-manifest-validation \
        --java "$gen" --custom-package "$app_package" \
        --output-text-symbols "$out/R.txt" \
        2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)

    # 7. library R classes: the symbols of the library's R.txt, with the app table's final IDs (as
    # the Android Gradle plugin does; aapt2 --extra-packages would give each library every symbol)
    for pkg in $(cut -d' ' -f1 "$out/lib-packages.txt" | sort -u); do
        mkdir -p "$gen/${pkg//.//}"
        # shellcheck disable=SC2046
        awk -v pkg="$pkg" '
            FNR == NR {                          # the app R.txt: final IDs
                key = $2 " " $3
                if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else val[key] = $4
                next
            }
            {
                key = $2 " " $3
                if (key in done) next
                done[key] = 1
                if ($1 == "int[]") { if (!(key in arr)) next; line = "public static final int[] " $3 " = " arr[key] ";" }
                else { if (!(key in val)) next; line = "public static final int " $3 " = " val[key] ";" }
                if (!($2 in body)) types[++n] = $2
                body[$2] = body[$2] "    " line "\n"
            }
            END {
                print "package " pkg ";\n\n/* generated from the R.txt of the AARs of this package */\npublic final class R {"
                for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
                print "}"
            }' "$out/R.txt" $(awk -v p="$pkg" '$1 == p { print $2 }' "$out/lib-packages.txt") \
            > "$gen/${pkg//.//}/R.java"
    done

    # 8. Robolectric build-system API configuration
    mkdir -p "$test_classes/com/android/tools"
    cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
EOF
    echo "android-resources: $(wc -l < "$out/main-aars.txt") AARs, $((${#overlays[@]} / 2)) with resources," \
         "$(cut -d' ' -f1 "$out/lib-packages.txt" | sort -u | wc -l) library R classes"
}

case $phase in
    prepare) prepare_resources ;;
    link) link_resources ;;
    *) echo "usage: $0 prepare|link BASEDIR BUILD_DIR APP_PACKAGE" >&2; exit 2 ;;
esac
