#!/usr/bin/env bash
# Unpacks the AAR / apklib libraries that Maven copied to target/libs (their classes into target/classes,
# androidx.test's into target/test-classes), then makes R and the resource apk with Debian's aapt, its
# assets from src/main/assets and target/assets (jQuery, unpacked there by Maven).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
libs=$target/libs
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

if [ ! -f "$target/classes/.libs-unpacked" ]; then
  for aar in "$libs"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$target/classes
    case $(basename "$dir") in androidx.test.*) out=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit 11: the jar holds nothing but META-INF
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  done
  vpi=$libs/viewpagerindicator
  rm -rf "$vpi" && mkdir -p "$vpi" && unzip -q -o "$libs"/com.viewpagerindicator.library-*.apklib -d "$vpi"
  # IcsLinearLayout's private hasDividerBeforeChildAt clashes with android-all's LinearLayout.
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$vpi"/src/com/viewpagerindicator/IcsLinearLayout.java
  touch "$target/classes/.libs-unpacked"
fi

res=(-S "$base/src/main/res")
packages=()
for dir in "$libs"/*/; do
  case $(basename "$dir") in androidx.test.*) continue ;; esac
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
