#!/usr/bin/env bash
# Runs from exec-maven-plugin in generate-sources (pom.xml), after maven-dependency-plugin has copied
# every AAR dependency (direct + transitive) to target/aars/<scope>/<groupId>.<artifactId>.aar.
#  1. unzips each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#     (compile/runtime AARs) or target/test-classes (test-only AARs): Maven puts no AAR on a class
#     path, but javac, kotlinc and surefire all read the output directories. Later scopes overwrite
#     earlier ones (compile, then runtime), so androidx.core/androidx.versionedparcelable win over
#     the 27 identical-named classes of support-compat/versionedparcelable 28;
#  2. runs aapt (v1) over src/main/res (+ src/main/assets) and every AAR's res/ (as overlays),
#     writing R.java for the manifest package, the packages in $3 and every AAR package that has an
#     R.txt, and the resource apk target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Usage: android-prepare.sh <basedir> <buildDir> <extraAppPackages a:b> <applicationId> <skipRes a,b>
#   skipRes: AARs (file names under target/aars without .aar) whose res/ is NOT given to aapt,
#   e.g. androidx.core.core, whose attrs clash with support-compat 28 ("already defined with
#   incompatible format"); their classes and R class are still produced.
# Needs: bash, unzip, tar, npm (once, for fabric), aapt, /usr/share/android-framework-res/framework-res.apk
#   (apt-get install -y aapt android-framework-res unzip)
set -euo pipefail
B=$1; T=$2; APP_EXTRA=${3:-}; APP_ID=${4:-}; SKIP_RES=,${5:-},
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

MANIFEST=$B/src/main/AndroidManifest.xml

# 0. the main sources: src/main/java and stubs/lib (stand-ins of libraries that can't be had) into
#    target/main-src, less the paths listed in tools/build-exclude.txt (a file, or a folder ending in /)
SRC=$T/main-src; rm -rf "$SRC"; mkdir -p "$SRC"
for root in "$B/src/main/java" "$B/stubs/lib"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
    | awk 'FILENAME == ARGV[1] { if ($0 !~ /^(#|$)/) ex[$0] = 1; next }
           { for (p in ex) if ($0 == p || (p ~ /\/$/ && index($0, p) == 1)) next; print }' \
        "$B/tools/build-exclude.txt" - \
    | while read -r f; do cp -p --parents "$f" "$SRC/"; done)
done
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(); pkgs=()
[ -n "$APP_EXTRA" ] && IFS=: read -r -a pkgs <<< "$APP_EXTRA"
for scope in compile runtime test; do
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ "$scope" = test ] && continue
    case $SKIP_RES in *",$(basename "$d"),"*) ;; *)
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi ;;
    esac
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

args=(package -f -m --auto-add-overlay -M "$MANIFEST" -S "$B/src/main/res" "${res[@]}"
      -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_")
# assets: src/main/assets plus fabric.min.js from the npm registry's fabric package (packed once
# into target/npm, then reused offline)
FABRIC=fabric-3.6.6.tgz
rm -rf "$T/assets"; mkdir -p "$T/assets" "$T/npm"
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/assets/"
[ -f "$T/npm/$FABRIC" ] || (cd "$T/npm" && npm pack --prefer-offline --silent fabric@3.6.6 >/dev/null)
tar --warning=no-unknown-keyword -xzOf "$T/npm/$FABRIC" package/dist/fabric.min.js > "$T/assets/fabric.min.js"
args+=(-A "$T/assets")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
[ -n "$APP_ID" ] && args+=(--rename-manifest-package "$APP_ID")
"$AAPT" "${args[@]}"

# Robolectric 4.18.1 (RobolectricTestRunner.loadBuildSystemApiProperties -> DefaultManifestFactory)
# reads /com/android/tools/test_config.properties from the test class path: keys
# android_merged_manifest, android_resource_apk, android_custom_package (nothing else).
TEST_MANIFEST=$MANIFEST
if [ -n "$APP_ID" ]; then   # Robolectric takes getPackageName() from this text manifest
  TEST_MANIFEST=$T/AndroidManifest.xml
  sed -E "0,/package=\"[^\"]*\"/s//package=\"$APP_ID\"/" "$MANIFEST" > "$TEST_MANIFEST"
fi
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
PROPS
