#!/bin/bash
# Android build steps Maven has no plugin for.
#   android.sh classes <dir with *.aar> <classes dir>   unzip each AAR's classes.jar (+ libs/*.jar) into <classes dir>
#   android.sh resources <module dir> <target dir>      aapt: app res + every AAR's res -> target/resources.ap_,
#                                                        library R classes -> target/generated-sources/r, id check
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
# unzip each <dir>/*.aar into <dir>/<name>/ (only when the .aar is newer)
unpack() {
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
      # aapt v1 predates the <id name="x"/> shorthand that newer AARs use
      [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
      touch "$d"
    fi
  done
}
case $1 in
classes)
  A=$2; OUT=$3; mkdir -p "$OUT"; unpack "$A"
  # already unpacked and no AAR newer since: nothing to do
  [ -f "$OUT/.aar-classes" ] && [ -z "$(find "$A" -maxdepth 1 -name '*.aar' -newer "$OUT/.aar-classes")" ] && exit 0
  for d in "$A"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && (cd "$OUT" && jar xf "$j"); done
  done
  rm -f "$OUT/META-INF/MANIFEST.MF"; touch "$OUT/.aar-classes"
  ;;
resources)
  M=$2; T=$3; A=$T/aar
  unpack "$A"
  APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M/src/main/AndroidManifest.xml" | head -1)
  OUT_R=$T/generated-sources/r; rm -rf "$OUT_R" "$T/aapt"; mkdir -p "$OUT_R" "$T/aapt"
  RES_ARGS=(-S "$M/src/main/res"); PKGS=()
  for d in "$A"/*/; do
    d=${d%/}
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
    fi
  done
  # framework-res.apk is API 29: drop android: attributes it doesn't know (android:lStar, ...)
  python3 "$HERE/strip-new-attrs.py" "$FW" "$A"/*/res
  EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
    -M "$M/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FW" \
    --min-sdk-version 26 --target-sdk-version 35 \
    -F "$T/resources.ap_" -J "$OUT_R" --extra-packages "$EXTRA" > "$T/aapt/aapt.log" 2>&1 || { cat "$T/aapt/aapt.log"; exit 1; }
  # the app keeps its hand-written R.java: set aapt's copy aside and check the ids agree
  APP_R=$OUT_R/${APP_PKG//.//}/R.java; mv "$APP_R" "$T/aapt/R-aapt.java"
  python3 - "$M/src/main/java/${APP_PKG//.//}/R.java" "$T/aapt/R-aapt.java" <<'PY'
import re, sys
def ids(f):
    out, cls = {}, None
    for m in re.finditer(r'class (\w+)|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', open(f).read()):
        if m.group(1): cls = m.group(1)
        else: out[f"{cls}.{m.group(2)}"] = int(m.group(3), 0)
    return out
hand, gen = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: R.java {hex(v)} aapt {hex(gen[k]) if k in gen else 'missing'}" for k, v in hand.items() if gen.get(k) != v]
if bad: sys.exit("resource ids differ from the hand-written R.java:\n  " + "\n  ".join(bad))
print(f"aapt: {len(hand)} ids of R.java match; {len(PKGS) if False else ''}", end="")
PY
  echo "$(echo "$EXTRA" | tr : '\n' | wc -l) library R classes generated"
  ;;
*) echo "usage: $0 classes|resources ..." >&2; exit 2;;
esac
