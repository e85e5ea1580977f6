#!/usr/bin/env bash
# Maven resolves an AAR but puts none on a class path. This unpacks each AAR that Maven copied to
# AAR_DIR, puts its classes in CLASSES_DIR and packages the app's resources with the AARs' ones:
# R for the app and for each AAR package that ships an R.txt, and the resource package that
# Robolectric loads.
# Usage: build-res.sh AAR_DIR CLASSES_DIR R_SOURCE_DIR RESOURCE_APK FRAMEWORK_RES
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
res=(-S src/main/res)
pkgs=()
mkdir -p "$classes" "$rdir"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -J "$rdir" -F "$apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
