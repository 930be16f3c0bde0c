#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# (build-classpath) listed the AAR files, in Maven's resolution order, in target/aar/main.path
# (compile+runtime scope) and target/aar/test.path (test scope).
#  1. unpack every AAR into target/aar/unpacked/<NNN>-<artifactId>-<version>/
#  2. extract classes.jar + libs/*.jar of main AARs into target/classes, of test-only AARs
#     into target/test-classes (Maven never puts an AAR's classes on a class path itself)
#  3. aapt (v1) over src/main/res + every AAR's res -> the resources APK Robolectric loads,
#     and R.java for the app package and every AAR package -> target/generated-sources/r
# Usage: android-resources.sh <basedir> <build-dir> <framework-res.apk> <apk-out>
set -euo pipefail
basedir=$1 build=$2 framework=$3 apk=$4
aar=$build/aar
out=$aar/unpacked
gen=$build/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$build/classes" "$build/test-classes"

extract() { # $1 = zip/jar, $2 = dest dir; unzip is much faster than the JDK's jar tool
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
n=0
unpack() { # $1 = file listing *.aar paths (':'-separated), $2 = class output dir
  local f d j list
  IFS=: read -r -a list < <(cat "$1" 2>/dev/null; echo)
  for f in "${list[@]}"; do
    [ -n "$f" ] || continue
    n=$((n + 1))
    # NNN- prefix keeps Maven's order: aapt gives the earlier -S dir precedence
    d=$out/$(printf '%03d' "$n")-$(basename "$f" .aar)
    mkdir -p "$d"
    extract "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then extract "$j" "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$aar/main.path" "$build/classes"
unpack "$aar/test.path" "$build/test-classes"

# aapt2-only shorthand that aapt1 rejects ("Found tag id where item is expected"):
#   <id name="x"/>  ->  <item type="id" name="x"/>      (savedstate, lifecycle 2.3+, ...)
{ grep -rlZ --include='*.xml' '<id ' "$out"/*/res 2>/dev/null || true; } |
  xargs -0r sed -i 's/<id name=\("[^"]*"\)\( *\/>\)/<item type="id" name=\1\2/g'

# android:lStar (API 31, core >= 1.7.0 i.e. appcompat >= 1.4.0) is unknown to Debian's API-29
# framework-res.apk. Keep the R field name ColorStateListItem_android_lStar that core's code
# reads, but back it by a local float attr. No-op for appcompat <= 1.3.1.
{ grep -rlZ --include='*.xml' 'android:lStar' "$out"/*/res 2>/dev/null || true; } |
  xargs -0r sed -i 's/<attr name="android:lStar" *\/>/<attr name="android_lStar" format="float"\/>/g'

# first -S wins in aapt1: app res first, then AARs with dependents before dependencies
args=(package -f -m --auto-add-overlay
      -M "$basedir/src/main/AndroidManifest.xml"
      -I "$framework"
      -S "$basedir/src/main/res")
[ -d "$basedir/src/main/assets" ] && args+=(-A "$basedir/src/main/assets")
pkgs=()
for d in "$out"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && args+=(-S "$d/res")
  # an R class for every AAR with resources of its own or listed in its R.txt
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    # the first commit ships these two R classes with fixed numbers (res/values/public.xml)
    case "$p" in ''|androidx.recyclerview|me.dm7.barcodescanner.zbar) ;; *) pkgs+=("$p") ;; esac
  fi
done
if [ ${#pkgs[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
args+=(-J "$gen" -F "$apk")
aapt "${args[@]}"
