#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs and jars that the dependency plugin copied into
# target/deps (app ones into target/classes, test-only ones into target/test-classes), then makes the
# R classes and target/resources.ap_ with Debian's aapt.
set -e
shopt -s nullglob
cd "$(dirname "$0")/target"; mkdir -p aar
unpack() {
  mkdir -p "$2"
  for f in deps/$1/*; do
    case $f in
      *.aar) d=aar/$(basename "$f" .aar); rm -rf "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done ;;
      *.jar) unzip -qo "$f" -d "$2" ;;
    esac
  done
}
unpack main classes
unpack test test-classes
res=(); pkgs=()
for d in aar/*; do
  if [ -d "$d/res" ]; then
    # aapt 1 rejects these two forms of current AAR resources.
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf generated-sources/r; mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
javac -nowarn -d classes $(find generated-sources/r -name R.java)
