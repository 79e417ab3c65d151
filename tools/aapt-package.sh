#!/usr/bin/env bash
# AAR handling + resource compilation for a Maven-built Android app tested under Robolectric.
#
# Called by exec-maven-plugin in phase generate-sources:
#     aapt-package.sh <project.basedir> <project.build.directory>
# Reads (written by maven-dependency-plugin:build-classpath in phase initialize, Maven's dependency order):
#     <build>/aar-main.txt  compile/runtime-scope AAR files, ':'-separated absolute paths
#     <build>/aar-test.txt  test-only AAR files (e.g. androidx.test:monitor from Robolectric)
# Does:
#  1. unzips each AAR to <build>/aar/NNN-<artifactId>-<version>/ (NNN keeps Maven's order; artifactIds alone clash,
#     e.g. android.arch.core:runtime vs android.arch.lifecycle:runtime)
#  2. unzips each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes
#     (test AARs): javac and surefire have those dirs on their class paths, Maven puts no AAR there itself
#  3. runs Debian's aapt over src/main/res + every AAR's res/ (app first = highest priority, the rest as
#     overlays in Maven's order) against framework-res.apk, producing
#       <build>/android/resources.ap_       (announced to Robolectric via com/android/tools/test_config.properties)
#       <build>/generated-sources/r/**/R.java  final int ids, for the app package and (--extra-packages)
#                                              for each AAR package that has resources or a non-empty R.txt
set -euo pipefail

basedir=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
classes=$build/classes
test_classes=$build/test-classes
gen=$build/generated-sources/r
out=$build/android

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

nonempty_dir() { [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; }

# unpack_aars <listfile> <unpack-root> <classes-dir>; prints the unpacked dirs in order
unpack_aars() {
  local list=$1 root=$2 dest=$3 i=0 f d jar
  local -a files=()
  rm -rf "$root"; mkdir -p "$root" "$dest"
  if [ -s "$list" ]; then IFS=":" read -r -a files < "$list" || true; fi  # no trailing newline: read returns 1
  for f in "${files[@]}"; do
    [ -n "$f" ] || continue
    i=$((i + 1))
    d=$root/$(printf '%03d' "$i")-$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    echo "$d"
  done
}

# (not via mapfile < <(...): a failing unzip inside a process substitution would not stop the script)
unpack_aars "$build/aar-main.txt" "$build/aar" "$classes" > "$build/aar-main-dirs.txt"
unpack_aars "$build/aar-test.txt" "$build/aar-test" "$test_classes" > /dev/null
mapfile -t main_aars < "$build/aar-main-dirs.txt"

rm -rf "$gen" "$out"
mkdir -p "$gen" "$out"

# With several -S, aapt lets the first win and treats the later ones as overlays (--auto-add-overlay).
res_args=(-S "$basedir/src/main/res")
asset_args=()
nonempty_dir "$basedir/src/main/assets" && asset_args+=(-A "$basedir/src/main/assets")
pkgs=()
for d in "${main_aars[@]}"; do
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
  has_res=false; nonempty_dir "$d/res" && has_res=true
  has_r=false; [ -s "$d/R.txt" ] && has_r=true
  $has_res && res_args+=(-S "$d/res")
  nonempty_dir "$d/assets" && asset_args+=(-A "$d/assets")
  if { $has_res || $has_r; } && [ -n "$pkg" ] && [[ " ${pkgs[*]:-} " != *" $pkg "* ]]; then
    pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" \
  -F "$out/resources.ap_"
set +x

# The first commit holds some generated classes itself (com.pelrafen.an.Manifest, library R classes):
# drop aapt's copy of any class that the sources already hold.
(cd "$gen" && find . -name '*.java') | while read -r f; do
  for root in "$basedir/src/main/java" "$basedir/stubs"; do
    if [ -f "$root/$f" ]; then rm -f "$gen/$f"; fi
  done
done
