#!/usr/bin/env bash
# Builds the app's Android resources with Debian's aapt (v1), the way a Gradle Android build would:
# every AAR that Maven copied to target/aar/main gives its classes to target/classes and its res/ to one resource
# table with the app's own res/; aapt writes target/resources.ap_ and the libraries' R classes.
# Test AARs (target/aar/test) give their classes to target/test-classes. Robolectric finds the table
# through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpacked=$target/aar/unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked/test"
for a in "$target"/aar/test/*.aar; do
  [ -e "$a" ] || continue
  unzip -qo "$a" classes.jar -d "$unpacked/test"
  unzip -qo "$unpacked/test/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

packages=()
resdirs=()
for a in "$target"/aar/main/*.aar; do
  name=$(basename "$a" .aar)
  d=$unpacked/$name
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    cp -r "$d/res" "$res/$name"
    # aapt v1 knows no <id> tag, and the API 29 framework no android:lStar (API 31).
    find "$res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    resdirs+=(-S "$res/$name")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_"
# The app's own R is src/main/java/.../R.java; res/values/public.xml gives its names the same ids.
rm -f "$gen/com/welnotix/offerreader/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.welnotix.offerreader
PROPS
