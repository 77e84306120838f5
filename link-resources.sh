# Links the resources of the app and its AARs into R.java and the apk that Robolectric reads, and puts
# each AAR's classes on the class path.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes test-classes/com/android/tools
res=(-S ../src/main/res) packages=
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $dir in *monitor* | *espresso*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$dir/classes.jar" -d $out
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
find aar-x -path '*/res/values*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J gen --extra-packages "${packages#:}" -F resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.glucoguardapp\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
