#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/classes (so on
# both class paths), compiles the app's and the AARs' resources with aapt2 and links them into one resource apk
# for Robolectric, keeping the ids that src/main/java/com/solrovia/vpn/R.java gives. aapt2 writes
# the androidx R classes; its R for com.solrovia.vpn is dropped, since R.java stays the app's R.
set -euo pipefail
out=target/res
gen=target/generated-sources/r
rm -rf "$out" "$gen" target/aar
mkdir -p "$out/flat" "$gen" target/classes target/test-classes/com/android/tools
for file in target/aars/*.aar; do
  dir=target/aar/$(basename "$file" .aar)
  python3 -m zipfile -e "$file" "$dir"
  python3 -m zipfile -e "$dir/classes.jar" target/classes
done
links=() packages=()
for aar in target/aar/*/; do
  # core-splashscreen's values-v31 needs attributes that the API 29 framework lacks.
  mapfile -t files < <(find "$aar" -path '*/res/*' -type f ! -path '*/values-v31/*')
  [ ${#files[@]} -gt 0 ] || continue
  name=$(basename "$aar")
  mkdir -p "$out/flat/$name"
  aapt2 compile -o "$out/flat/$name" "${files[@]}"
  for flat in "$out/flat/$name"/*.flat; do links+=(-R "$flat"); done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir src/main/res -o "$out/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids src/main/stable-ids.txt \
  --auto-add-overlay --warn-manifest-validation --java "$gen" --extra-packages "$extra" "${links[@]}" -R "$out/app.zip"
rm -rf "$gen/com/solrovia"
echo "android_resource_apk=$PWD/$out/app.apk" > target/test-classes/com/android/tools/test_config.properties
