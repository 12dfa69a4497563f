#!/bin/sh
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes where kotlinc, javac and surefire see them (main AARs in target/classes, test-only
# ones in target/test-classes), links the app's and the libraries' resources with Debian's aapt
# against framework-res.apk into target/aapt/resources.ap_, writes the libraries' R classes into
# target/generated-sources/r (the app's own R is src/main/java/.../R.java, pinned by public.xml) and
# tells Robolectric where the resources are.
# Needs: apt-get install aapt android-framework-res
set -eu
T=target; MANIFEST=src/main/AndroidManifest.xml; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x"
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/x/$n"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$T/aar/main/$n.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF'; done
  touch "$d"
done
OUT="$T/aapt"; GEN="$T/generated-sources/r"
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/res-stage" "$OUT/assets" "$GEN"
set -- -S src/main/res
PKGS=""
for f in "$T"/aar/main/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/x/$n"
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/res-stage/$n"
    # aapt v1 knows no <id name=".."/> shorthand and API 29's framework has no android:lStar
    find "$OUT/res-stage/$n" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    set -- "$@" -S "$OUT/res-stage/$n"
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "$@" -A "$OUT/assets" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "${PKGS#:}" -F "$OUT/resources.ap_"
rm -f "$GEN/com/syvefen/readerscalendar/R.java"
f="$GEN/androidx/core/R.java"
if [ -f "$f" ] && ! grep -q ColorStateListItem_android_lStar "$f"; then
  sed -i 's/\(public static final int ColorStateListItem_lStar\)\( *= *[0-9]*;\)/\1\2\n        public static final int ColorStateListItem_android_lStar\2/' "$f"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$(realpath "$OUT/resources.ap_")
android_merged_manifest=$(realpath "$MANIFEST")
android_merged_assets=$(realpath "$OUT/assets")
P
