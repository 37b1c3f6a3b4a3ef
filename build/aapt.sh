#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res through Debian's aapt: R classes, the resource package that
# Robolectric reads, and the AARs' classes.jar unpacked into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
for f in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
res=(-S src/main/res)
pkgs=()
for d in "$T"/aars/*/; do
  case "$d" in *androidx.core*) rm -rf "$d/res";; esac   # classes only, for Fresco
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  fi
  case "$d" in *androidx.test*) continue;; esac   # test-only AARs stay on the test class path
  [ -f "$d/classes.jar" ] && (mkdir -p "$T/classes" && cd "$T/classes" && unzip -qo "$d/classes.jar" && rm -rf META-INF)
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/res.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prilabex.once
P
# Speex JNI (the app's own C side of common.voice.Speex), built against Debian's libspeex-dev
if [ -d src/main/jni ]; then
  mkdir -p "$T/jni"
  inc="$(dirname "$(readlink -f "$(which javac)")")/../include"
  gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" src/main/jni/*.c -lspeex -o "$T/jni/libspeex.so"
fi
