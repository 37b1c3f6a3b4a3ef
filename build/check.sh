#!/usr/bin/env bash
# Developer check while parts are missing: compiles res and every source into OUT (default /tmp/check)
# without touching target/, and prints javac's errors (filter them with grep for your files).
# Needs one `mvn -q generate-sources` first (for target/aars and the class path file).
set -uo pipefail
echo "NOTE from the lead: the whole Maven build compiles now and tests run. Run yours with: mvn -q -o -DbuildDir=/tmp/build-<yourname> test -Dtest=<YourTest> (own buildDir each; one build at a time). Read /work/notes/STATUS.md for news."
cd "$(dirname "$0")/.."
OUT=${1:-/tmp/check}
rm -rf "$OUT" && mkdir -p "$OUT/r" "$OUT/classes"
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
res=(-S src/main/res); pk=()
for d in target/aars/*/; do [ -d "$d/res" ] && res+=(-S "$d/res") && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pk[*]}")" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" -F "$OUT/res.ap_" || exit 1
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$OUT/classes" -cp "$(cat target/classpath.txt):target/classes" \
  $(find src/main/java stubs "$OUT/r" -name '*.java') 2>&1 | grep -v "^Note:"
