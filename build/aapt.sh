#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and makes R and
# target/app.ap_ with Debian's aapt (v1) from the app's and the libraries' res (see README).
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/assets
unpack() { # $1: folder of .aar files, $2: where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/aar/$n
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
      if [ -d "$d/res" ]; then # aapt v1 can't read some aapt2-only syntax
        find "$d/res" -maxdepth 1 -type d \( -name '*-v3?' -o -name '*-v3?-*' \) -exec rm -rf {} +
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's/"@id\//"@+id\//g' \
          -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
          -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' \
          -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
      fi
    fi
  done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
res=(); pkgs=(com.lordenor.lib com.lornenex.app.lib.device com.lornenex.app.lib.novatek com.lornenex.app.lib.parse com.lornenex.app.lib.player com.lornenex.app.sdk)
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -E '^[[:space:]]*package=|<manifest[^>]*package=' "$d/AndroidManifest.xml" | head -1 | sed -E 's/.*package="([^"]*)".*/\1/')
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf $T/assets && mkdir -p $T/assets && { [ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/ || true; }
mainres=(); [ -d src/main/res ] && mainres=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${mainres[@]}" "${res[@]}" -A $T/assets \
  -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app.ap_
