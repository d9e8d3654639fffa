#!/bin/sh
# Unpacks the Android archives that Maven copied to target/aar-main and target/aar-test:
# their classes join target/classes or target/test-classes, and aapt packages their
# resources with the project's own, writing every R class.
set -e
cd "$(dirname "$0")"
t=target
res=""
pkgs=com.cleversolutions.ads.testsuit:com.lornevan.notification
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aar-$scope/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar-unpacked/$(basename "$a" .aar)
    mkdir -p $d && (cd $d && jar xf "$OLDPWD/$a")
    [ -f $d/classes.jar ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar")
    if [ $scope = main ] && [ -d $d/res ]; then
      # aapt2 writes ids as <id name=.../>, which Debian's aapt reads only as <item type="id" .../>
      find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
    fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J $t/generated-sources/r -F $t/resources.ap_
