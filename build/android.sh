#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by maven-antrun-plugin):
#   main: unpack the AARs' classes into target/classes, link the app's and the AARs' resources
#         with Debian's aapt into target/resources.ap_, and write the libraries' R.java files;
#   test: unpack the test-only AARs' classes into target/test-classes.
set -euo pipefail
mode=$1
target=$PWD/target

unpack_classes() { # aar, destination
  local aar=$1 into=$2 work
  work=$target/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$work" && mkdir -p "$work" && (cd "$work" && jar xf "$aar")
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$into" && jar xf "$jar")
  done
  rm -f "$into/META-INF/MANIFEST.MF" "$into/module-info.class"
}

if [ "$mode" = test ]; then
  mkdir -p "$target/test-classes"
  for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
  done
  exit 0
fi

mkdir -p "$target/classes"
resources=() packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack_classes "$aar" "$target/classes"
  work=$target/aar/unpacked/$(basename "$aar" .aar)
  packages+=("$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$work/res" ] && [ -n "$(find "$work/res" -type f)" ]; then
    # aapt v1 knows API 29: drop android:lStar, and write <id name> in its older form.
    find "$work/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$work/res")
  fi
done

# aapt gets a manifest without the API 31 attribute it cannot read; Robolectric reads the real one.
mkdir -p "$target/aapt"
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
# The app's own R is the hand-written src/main/java/dev/controlapp/android/R.java.
rm -f "$target/generated-sources/r/dev/controlapp/android/R.java"
