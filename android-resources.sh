#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): puts the classes of the AARs that Maven copied into
# target/aar on the class path, and compiles the manifest and resources with Debian's aapt into the R
# classes and an .ap_ that Robolectric reads.
set -e
t=target
for scope in compile runtime test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aar/$scope/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar-x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
    done
  done
done
gms=$t/aar-x/com.google.android.gms.play-services
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $gms-base/res -S $gms-basement/res \
  --auto-add-overlay --extra-packages com.google.android.gms.base:com.google.android.gms.common \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/pandora.ap_ -J $t/generated-sources/r
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/pandora.ap_" \
  > $t/test-classes/com/android/tools/test_config.properties
