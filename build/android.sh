#!/usr/bin/env bash
# Does the Android build's part for Maven: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the main (and test) class path, and runs Debian's aapt on the app's and
# the libraries' resources, giving R.java for every package and the resource package Robolectric reads.
set -euo pipefail
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/aar-test-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  name=$(basename "$aar" .aar) && dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  case "$aar" in $T/aar-test/*) out=$T/aar-test-classes ;; *) out=$T/classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = $T/classes ] || continue
  # androidx 1.0.0 resources clash with support 28.0.0's; their R classes come from the same names
  case "$name" in androidx.*) ;; *) [ ! -d "$dir/res" ] || res+=(-S "$dir/res") ;; esac
  [ ! -s "$dir/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --custom-package com.tt.inovanex --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
