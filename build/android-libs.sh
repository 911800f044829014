#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aars (classes onto
# the class path in target/classes), links the app's and the libraries' res with Debian's aapt, writes R for
# each library package and the file through which Robolectric finds the resources, manifest and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
# Capacitor's Android runtime comes as source in its npm package (package.json, package-lock.json).
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
# These packages keep their own R classes (src/main/java, ids pinned in res/values/public.xml): aapt writes none for them.
OWN_R="com.calnorio.weather androidx.viewpager com.google.android.play.corecommon"
# The AARs are unpacked again only when Maven copied a newer one.
if [ -f $T/aar/.unpacked ] && [ -z "$(find $T/aars -newer $T/aar/.unpacked)" ]; then fresh=0; else fresh=1; rm -rf $T/aar; fi
rm -rf $T/r-tmp $T/generated-sources/r $T/merged-assets
mkdir -p $T/aar $T/r-tmp $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/merged-assets
res=(-S src/main/res -S $CAP/res)
pkgs=(com.getcapacitor.android)
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ $fresh = 1 ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
  fi
  if [ $fresh = 1 ] && [ -d "$d/res" ]; then
    # aapt 1 cannot put API 31's android:lStar into a styleable.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
    # aapt 1 knows no <id name=".."/> shorthand of newer values files.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res (API 29) lacks the API 31 resources that Glance's -v31 values name: those items
    # fall back to the defaults of the unqualified values.
    find "$d/res" -path '*-v3*' -name '*.xml' -exec sed -i -E \
      '/android:clipToOutline|@android:color\/system_/d; s#@android:dimen/system_app_widget_background_radius#16dp#' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case " $OWN_R ${pkgs[*]} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/merged-assets/
rm -f $T/classes/META-INF/MANIFEST.MF $T/classes/module-info.class
touch $T/aar/.unpacked
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A $T/merged-assets -J $T/r-tmp -F $T/resources.ap_
for pkg in "${pkgs[@]}"; do
  p=${pkg//.//}; mkdir -p $T/generated-sources/r/$p; cp $T/r-tmp/$p/R.java $T/generated-sources/r/$p/
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/merged-assets
android_custom_package=com.calnorio.weather
PROPS
