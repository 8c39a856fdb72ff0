#!/bin/sh
# Run by exec-maven-plugin at generate-sources, from the project directory, after
# maven-dependency-plugin copied the AAR dependencies to target/aars/<scope>/<artifactId>.aar.
#  1. unpack each AAR and its classes.jar (+ libs/*.jar) into target/classes
#     (target/test-classes for test-scope AARs);
#  2. merge the <application> children of every library manifest into the app's
#     (Robolectric and AltBeacon look for the libraries' services and receivers there);
#  3. aapt: R.java for com.mivenex.jbs and every library that has an R.txt, and
#     target/resources.apk with src/main/assets;
#  4. Robolectric's com/android/tools/test_config.properties on the test class path.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.mivenex.jbs
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r src/main/assets

RES=; PKGS=; LIBAPP=$T/lib-application.xml
: > $LIBAPP
for a in $T/aars/*/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aars/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  case $a in $T/aars/test/*) continue ;; esac
  awk '/<application/ { if (/\/>/) next; intag = 1 }
       intag { if (/>/) { intag = 0; inapp = 1 }; next }
       /<\/application>/ { inapp = 0; next }
       inapp' "$d/AndroidManifest.xml" >> $LIBAPP
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF

# merged manifest = app manifest with the libraries' components inserted before </application>
awk -v lib=$LIBAPP -v pkg=$APP_PACKAGE '
  /<\/application>/ { while ((getline l < lib) > 0) { gsub(/\$\{applicationId\}/, pkg, l); print l } }
  { print }' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

aapt package -f -m --auto-add-overlay \
  -M $T/AndroidManifest.xml -S src/main/res $RES -I $FW -A src/main/assets \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=$APP_PACKAGE
PROPS
