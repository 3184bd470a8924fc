#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars, packages the app's resources with
# Debian's aapt (resources.ap_ for Robolectric, the libraries' R classes for javac) and writes
# Robolectric's test config. The app's own R.java is hand-written and is not generated over.
set -euo pipefail
target="$1"
root="$(pwd)"
aars="$target/aars"
res="$target/aar-res"
gen="$target/aapt-gen"
rm -rf "$res" "$gen" "$target/generated-sources/aapt"
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

unpack() { # aar, classes dir
  local aar="$1" out="$2" name
  name="$(basename "$aar" .aar)"
  mkdir -p "$target/aar-tmp/$name"
  (cd "$target/aar-tmp/$name" && unzip -qo "$aar")
  [ -f "$target/aar-tmp/$name/classes.jar" ] && (cd "$out" && unzip -qo "$target/aar-tmp/$name/classes.jar")
  if [ -d "$target/aar-tmp/$name/res" ]; then
    cp -r "$target/aar-tmp/$name/res" "$res/$name"
    # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31), which Debian's framework lacks.
    find "$res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-tmp/$name/AndroidManifest.xml" | head -n1)")
  fi
}

packages=()
for aar in "$aars"/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do unpack "$aar" "$target/test-classes"; done

# Debian's aapt knows the framework of API 29, which has no specialUse service type (API 34): its
# copy of the manifest drops that attribute. Robolectric reads the manifest itself.
sed '/android:foregroundServiceType="specialUse"/d' src/main/AndroidManifest.xml > "$gen/AndroidManifest.xml"
args=()
for dir in "$res"/*; do args+=(-S "$dir"); done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$gen/AndroidManifest.xml" -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_" -J "$gen"

# Only the libraries' R classes are compiled; com.elledor.app.R stays the hand-written one.
(cd "$gen" && find . -name R.java ! -path './com/elledor/*' -exec cp --parents {} "$target/generated-sources/aapt/" \;)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elledor.app
EOF
