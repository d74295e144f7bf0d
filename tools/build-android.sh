#!/usr/bin/env bash
# Android resource step for the Maven build (called by exec-maven-plugin in generate-sources).
# Input : target/aar/main.txt, target/aar/test.txt (AAR paths listed by maven-dependency-plugin:build-classpath)
# Output: target/classes + target/test-classes  <- classes.jar (+ libs/*.jar) of every AAR
#         target/generated-sources/r            <- R.java for the app + every library package
#         target/android/resources.ap_          <- compiled resources (Robolectric android_resource_apk)
#         target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B="$(cd "${1:-.}" && pwd)"; T="$B/target"
APP_PKG="${2:-smile.ringotel.it}"; EXTRA="${3:-smile.android.api}"; ANDROID_ALL="$4"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  else echo "need: apt-get install aapt android-framework-res" >&2; exit 1; fi
fi
GEN="$T/generated-sources/r"; A="$T/android"; RES="$A/res"
rm -rf "$GEN" "$A"; mkdir -p "$GEN" "$RES" "$A/aapt-r" "$T/classes" "$T/test-classes/com/android/tools"

pkgs=(); sargs=()
add_aar() { # $1 unpacked AAR dir, $2 where its classes go
  local d=$1 dest=$2 pkg j
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$RES/$pkg"; cp -r "$d/res/." "$RES/$pkg/"
    sargs+=(-S "$RES/$pkg")
  fi
  # a library needs its own R class only if it references resources (R.txt not empty)
  [ -s "$d/R.txt" ] && pkgs+=("$pkg=$d/R.txt")
  return 0
}

unpack() { # $1 = file with ':'-separated AAR paths; prints the unpacked dirs
  tr ':' '\n' < "$1" | while read -r f; do
    [ -n "$f" ] || continue
    local d="$T/aar/x/$(basename "$f" .aar)"
    [ -f "$d/AndroidManifest.xml" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
    echo "$d"
  done
}
main_dirs=$(unpack "$T/aar/main.txt")
for d in $main_dirs; do add_aar "$d" "$T/classes"; done
for d in $(unpack "$T/aar/test.txt"); do
  grep -qxF "$d" <<<"$main_dirs" || add_aar "$d" "$T/test-classes"
done

python3 "$B/tools/sanitize-res.py" "$A/stripped-attrs.txt" "$RES"/*

# the app's assets (ringtone .wav files) go into the resource package Robolectric reads
aargs=(); [ -d "$B/src/main/assets" ] && aargs=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${sargs[@]}" "${aargs[@]}" \
  -I "$FW" -J "$A/aapt-r" --output-text-symbols "$A" \
  -F "$A/resources.ap_"
python3 "$B/tools/gen-r.py" "$A/R.txt" "$A/stripped-attrs.txt" "$ANDROID_ALL" "$GEN" "$APP_PKG:$EXTRA" "${pkgs[@]}" >/dev/null
cp "$B/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
PROPS
