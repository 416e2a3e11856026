# Run by the pom: puts the AARs' classes into target/classes, links all resources into target/res.apk and target/r.
set -e
C=../node_modules/@capacitor/android/capacitor/src/main
cd target; rm -rf x r assets; mkdir -p x r classes assets
S=; P=
for a in aar/*.aar; do
  d=x/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  find $d/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r ../src/main/assets/. $C/assets/. assets
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $C/res $S -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -m -J r --custom-package com.getcapacitor.android --extra-packages ${P#:}
