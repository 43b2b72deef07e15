#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources), with Debian's aapt v1:
#  1. puts the classes of the AARs that maven-dependency-plugin copied under target/aar on the
#     class paths (each kotlin_module renamed, so kotlinc sees them all);
#  2. pins the ids of the hand-written R.java with a public.xml made from it;
#  3. links src/main/res with the libraries' res against framework-res.apk into target/resources.ap_
#     (the table Robolectric loads) and writes the libraries' R classes;
#  4. fails when aapt's ids for the app differ from R.java's.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/res-app"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-x" "$t/generated-sources/r" "$t/assets"

res_dirs=()
packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  [ -d "$t/aar/$scope" ] || continue
  while read -r aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar-x/$scope/$name
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -d "$out" -x 'META-INF/*.kotlin_module' 2>/dev/null || [ $? -eq 11 ]
      for module in $(unzip -Z1 "$jar" | grep '\.kotlin_module$' || true); do
        mkdir -p "$out/META-INF"
        unzip -p "$jar" "$module" > "$out/META-INF/$name-$(basename "$module")"
      done
    done
    [ $scope = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 reads neither aapt2's <id name=.../> nor API 31's android:lStar.
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      res_dirs+=(-S "$x/res")
    fi
  done < <(find "$t/aar/$scope" -name '*.aar' | sort)
done

cp -r "$base/src/main/res" "$t/res-app"
python3 - "$base/src/main/java/com/belrania/radar/R.java" "$t/res-app/values/public.xml" <<'EOF'
import re, sys
src = open(sys.argv[1]).read()
rows = []
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
    for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body):
        rows.append(f'    <public type="{kind}" name="{name}" id="{value}"/>')
open(sys.argv[2], 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
EOF

IFS=: extra="${packages[*]}"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$t/res-app" "${res_dirs[@]}" -A "$t/assets" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

python3 - "$base/src/main/java/com/belrania/radar/R.java" "$t/generated-sources/r/com/belrania/radar/R.java" <<'EOF'
import re, sys
def ids(path):
    src = open(path).read()
    return {(k, n): int(v, 16) for k, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', src, re.S)
            for n, v in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body)}
mine, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'R.{k}.{n}: R.java {v:#x}, aapt {linked.get((k, n), 0):#x}' for (k, n), v in mine.items() if linked.get((k, n)) != v]
if bad:
    sys.exit('aapt ids differ from R.java:\n' + '\n'.join(bad))
EOF
# The hand-written R.java is the app's R; keep aapt's library R classes only.
rm "$t/generated-sources/r/com/belrania/radar/R.java"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: give it the library's own lStar index.
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar=([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' {} +
