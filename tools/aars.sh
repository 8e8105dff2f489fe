#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the classes of every AAR on the class path
# (test-only AARs on the test class path) and makes R with Debian's aapt for the app and for each library.
# Usage: aars.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1 target=$2
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work/res" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
packages=()
resdirs=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  [ -f "$target/aar/main/$name.aar" ] || out=$target/test-classes
  dir=$work/x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$work/res/$name"
    # aapt 1 does not know the aapt2 form <id name="x"/>.
    find "$work/res/$name" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resdirs+=(-S "$work/res/$name")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# API 29's framework lacks android:lStar (API 31, id 0x01010647), which androidx.core uses.
stub=$work/lstar
mkdir -p "$stub/res/values"
cat > "$stub/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$stub/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -I "$framework" -F "$stub/stub.apk" >/dev/null

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -I "$stub/stub.apk" -J "$target/generated-sources/aapt" \
  --extra-packages "$extra" -F "$target/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$target/generated-sources/aapt/fr/renvolin/R.java" ]
