#!/bin/bash
# Run by Maven before compiling: unpacks the aars that copy-dependencies put in target/aar (the app's)
# and target/aar-test (Robolectric's), puts their classes on the classpath, and makes R and the
# resource apk that Robolectric reads with Debian's aapt.
set -e
cd target
res=
packages=
for aar in aar/*.aar aar-test/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  classes=classes
  if [[ $aar == aar-test/* ]]; then classes=test-classes; fi
  mkdir -p "$classes"
  (cd "$classes" && jar xf "../$dir/classes.jar")
  if [[ $aar == aar/* ]]; then
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p generated-sources/r
# Android's package parser, which Robolectric uses, wants a dot in the manifest's package; R stays in syvolia.
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${packages#:}" --rename-manifest-package syvolia.app \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
