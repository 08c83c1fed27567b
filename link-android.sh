#!/bin/sh
# Puts the AARs' classes on the class path and links the app's resources with Debian's aapt.
# Run by Maven from target/ with the project's folder as $1 and the framework's resource package as $2.
set -e
base=$1
mkdir -p classes generated-sources/r
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
done
s=aar/com.android.support.
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S ${s}appcompat-v7/res -S ${s}recyclerview-v7/res \
  -S ${s}coordinatorlayout/res -S ${s}support-compat/res \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat \
  -A "$base/src/main/assets" -I "$2" -J generated-sources/r -F resources.ap_
