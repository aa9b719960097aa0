#!/bin/sh
# Run by the build in target/: puts each AAR's classes on the class path (target/classes), then
# aapt makes the app's resource package (target/rzp.ap_) and the R of the app and of every AAR in $1.
set -e
rm -rf res-aar; mkdir res-aar
flags=''; pkgs=''
for a in aar/*.aar; do
  n=res-aar/$(basename "$a" .aar); mkdir "$n"
  (cd "$n" && unzip -q -o "../../$a" classes.jar AndroidManifest.xml 'res/*' || true)
  if [ -f "$n/classes.jar" ]; then (cd classes && jar xf "../$n/classes.jar"); fi
  if [ -d "$n/res" ]; then
    # aapt v1 reads no <id name="x"/>.
    find "$n/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    flags="$flags -S $n/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $flags \
  -I /usr/share/android-framework-res/framework-res.apk -F rzp.ap_ -J "$1" --extra-packages "${pkgs#:}"
