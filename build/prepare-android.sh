#!/bin/sh
# Puts the AARs' classes on the class path and makes R with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aar target/generated-sources/r
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" classes.jar 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x "META-INF/*" >/dev/null 2>&1 || true
done
# the page indicator: only these two sources compile against today's SDK
unzip -qo target/aars/*.apklib src/com/viewpagerindicator/CirclePageIndicator.java \
  src/com/viewpagerindicator/PageIndicator.java 'res/*' -d target/vpi
res=""
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
for d in target/aar/*/res target/vpi/res; do [ -d "$d" ] && res="$res -S $d"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets --custom-package pt.beware.mysight \
  --extra-packages pt.beware.RouteCore:pt.beware.bewaregameengine.lib:pt.beware.surveys:com.viewpagerindicator \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
