#!/usr/bin/env bash
# Unpacks the AAR dependencies, links every resource with Debian's aapt (v1) into R classes and a
# resource table, and writes Robolectric's test_config.properties.
# Usage: build/resources.sh <file with the AAR class path> <framework-res.apk>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars=$(cat "$1")
framework=$2
unpacked="$target/aar"
ids="$target/aapt-ids/res"
rm -rf "$unpacked" "$target/aapt-ids" "$target/generated-sources/r"
mkdir -p "$unpacked" "$ids/values" "$target/classes" "$target/generated-sources/r" \
  "$target/generated-test-resources/config/com/android/tools"

aar_res=()
packages=()
IFS=':' read -ra list <<< "$aars"
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  dir="$unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  # AAR classes reach javac and surefire through target/classes.
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know <id name="x"/> nor a format on a framework attribute in a styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/<id\s+name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
       s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g;
       s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g' {} +
    aar_res+=("$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # The first commit gives androidx.cardview.R with its own ids.
    [ "$pkg" != "androidx.cardview" ] && packages+=("$pkg")
  fi
done

# aapt v1 rejects an @id/x used before its @+id/x: every id is declared up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$base/src/main/res" "${aar_res[@]}" | sed 's/@+id\///' | sort -u \
    | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$ids/values/ids.xml"

# The app's resources first, then each AAR's in the pom's order: the first found wins.
args=(-S "$base/src/main/res" -S "$ids")
for d in "${aar_res[@]}"; do args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/generated-test-resources/config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=es.udc.gestortareas
EOF
