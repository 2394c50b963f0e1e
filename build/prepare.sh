#!/bin/bash
# Build step run by Maven before compiling: unpacks the library AARs (their classes go into
# target/classes, where the compiler and the tests find them), links src/main/res with every
# AAR's res/ through Debian's aapt into the R classes and the resource APK that Robolectric
# loads, and builds the JNI libraries.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=()
packages=com.priribex.commonmobile
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F $t/resources.apk
if [ -f src/main/c/Makefile ]; then make -s -C src/main/c OUT="$PWD/$t/native"; fi
