#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs copied to target/aar, puts their classes in
# target/classes and links all resources with Debian's aapt into target/app.ap_ and target/gen.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aars target/gen target/assets
mkdir -p target/classes target/gen target/assets
res=() packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt predates <id name="x"/> and android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S $cap/res \
  -A target/assets -J target/gen -F target/app.ap_ --extra-packages "$packages"
# The app's own R.java is committed.
rm -rf target/gen/com/rennovex
