#!/usr/bin/env bash
# Android glue for a plain Maven build (no Gradle, no Android SDK). exec-maven-plugin runs it in
# generate-sources, after maven-dependency-plugin has copied every AAR dependency to
# TARGET/aar-files/<scope>/<groupId>.<artifactId>.aar. It
#  1. unzips each AAR to TARGET/aar/<scope>/<groupId>.<artifactId>/;
#  2. puts the AARs' classes on the class paths by extracting classes.jar (and libs/*.jar):
#     compile-scope AARs into TARGET/classes (javac and surefire both see it), test-scope AARs
#     (androidx.test:monitor, espresso-idling-resource, which Robolectric brings) into
#     TARGET/test-classes;
#  3. runs Debian's aapt over the app's res/ and the AARs' res/ folders, writing R.java for the
#     app and for each AAR package whose classes use their own R (TARGET/generated-sources/r),
#     and the compiled resources apk that Robolectric loads (TARGET/aapt/resources.ap_).
#
# usage: android-res.sh BASEDIR TARGET FRAMEWORK_RES_APK
# needs: bash, the JDK's jar tool, aapt and framework-res.apk (apt-get install aapt android-framework-res)
set -euo pipefail

basedir=$1
target=$2
framework=$3

manifest=$basedir/src/main/AndroidManifest.xml
app_res=$basedir/src/main/res
app_assets=$basedir/src/main/assets
unpacked=$target/aar
r_out=$target/generated-sources/r
apk_out=$target/aapt

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$unpacked" "$r_out" "$apk_out"
mkdir -p "$unpacked" "$r_out" "$apk_out" "$target/classes" "$target/test-classes"

# 1 and 2
for aar in "$target"/aar-files/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  dir=$unpacked/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ "$scope" = test ]; then classes=$target/test-classes; else classes=$target/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar" && rm -f META-INF/MANIFEST.MF); fi
  done
done

# 3. aapt -S: the first folder wins, so the app's res/ goes first, then the AARs, dependents
# before their dependencies (appcompat before support-compat): an AAR's R.txt lists its own
# resources and its dependencies', so the longest R.txt goes first.
res_args=(-S "$app_res")
packages=()
for dir in $(for d in "$unpacked"/compile/*/; do
               echo "$(cat "$d/R.txt" 2>/dev/null | wc -l) ${d%/}"
             done | sort -s -k1,1nr | cut -d' ' -f2); do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then   # its classes use <its package>.R: have aapt write one
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
done
extra_args=()
if [ ${#packages[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
asset_args=()
if [ -d "$app_assets" ]; then asset_args=(-A "$app_assets"); fi

cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$manifest" -I "$framework"
     "${res_args[@]}" "${asset_args[@]}" "${extra_args[@]}"
     -J "$r_out" -F "$apk_out/resources.ap_")
echo "${cmd[*]}"
"${cmd[@]}"
# the app keeps its own com/zennerex/check/Manifest.java; aapt writes one for the declared permission
rm -f "$r_out/com/zennerex/check/Manifest.java"
