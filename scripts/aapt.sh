#!/usr/bin/env bash
# Unpacks the AAR libraries (their classes onto the class path) and makes R with aapt from the app's
# and the libraries' res. Called by Maven in generate-sources; $1 is Debian's framework-res.apk.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar-deps/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$n out=$t/classes
  case $n in monitor-*|espresso-*) out=$t/test-classes ;; esac
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $out; done
  if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$1" \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
