#!/usr/bin/env bash
# Puts the AARs' classes on the class path, gives each AAR its R class from its R.txt, and
# packages the project's own resources with Debian's aapt for Robolectric. Called by the pom.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
rsrc="$target/generated-sources/aar-r"
mkdir -p "$target/classes" "$rsrc"
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -o -q "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    mkdir -p "$rsrc/${pkg//.//}"
    awk -v pkg="$pkg" '
        $1 == "int[]" { line = $0; sub(/^int\[\] [a-z]+ [A-Za-z0-9_]+ /, "", line)
                        body[$2] = body[$2] "    public static int[] " $3 " = new int[]" line ";\n"; next }
        { body[$2] = body[$2] "    public static int " $3 " = " $4 ";\n" }
        END { print "package " pkg ";\npublic final class R {"
              for (t in body) print "  public static final class " t " {\n" body[t] "  }"
              print "}" }' "$dir/R.txt" > "$rsrc/${pkg//.//}/R.java"
done
aapt package -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
