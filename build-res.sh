#!/bin/sh
# Build step (run by pom.xml): puts each AAR's classes on the classpath and builds the resource
# table and R classes of the app and its androidx libraries with Debian's aapt.
set -e
FW=$1
T=target
mkdir -p $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aars/*.aar; do
  d=${a%.aar}
  if [ ! -d $d ]; then
    unzip -qo $a -d $d
    # aapt2's short <id/> form, which Debian's aapt1 reads only as <item type="id"/>
    # resources for API 30+ name framework values that the API 29 framework-res lacks
    rm -rf $d/res/*-v3[0-9]*
    [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"/d' {} +
  fi
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -s $d/R.txt ]; then
    [ -d $d/res ] && S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
P=${P#:}
# the API 29 framework-res that aapt reads lacks these two later attributes; Robolectric reads the full manifest
sed '/android:dataExtractionRules=/d; /android:foregroundServiceType=/d' AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -M $T/AndroidManifest.xml -S res $S --auto-add-overlay -I $FW -A assets \
  -F $T/resources.ap_ -J $T --custom-package ${P%%:*}
# Debian's aapt writes every package's R to one file: one copy per library package
for p in $(echo $P | tr : ' '); do
  mkdir -p $T/generated-sources/r/$(echo $p | tr . /)
  sed "s/^package .*;/package $p;/" $T/R.java > $T/generated-sources/r/$(echo $p | tr . /)/R.java
done
