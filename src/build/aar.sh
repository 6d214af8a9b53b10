#!/usr/bin/env bash
# Préparation Android, lancée par Maven (generate-sources) :
#  - classes.jar et libs/*.jar de chaque AAR (chemins de dependency:build-classpath, $1 pour main,
#    $2 pour les tests) extraits dans target/aar/main et target/aar/test, lus par kotlinc et Surefire ;
#  - ressources de l'application et des AAR compilées par aapt en target/aar/resources.ap_,
#    avec les classes R que lisent les bibliothèques ;
#  - test_config.properties pour Robolectric.
set -euo pipefail
cible=target/aar
cadre=/usr/share/android-framework-res/framework-res.apk
rm -rf "$cible/main" "$cible/test" "$cible/res" "$cible/gen"
mkdir -p "$cible/gen"
paquets=()
sources=(-S src/main/res)
for portee in main test; do
  mkdir -p "$cible/$portee"
  [ "$portee" = main ] && chemins=$1 || chemins=$2
  for aar in $(tr ':' '\n' <<< "$chemins" | grep '\.aar$'); do
    [ "$portee" = test ] && [[ ":$1:" == *":$aar:"* ]] && continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$cible/$portee"
    done
    if [ "$portee" = main ]; then
      paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
      if [ -d "$tmp/res" ]; then
        res="$cible/res/$(basename "$aar" .aar)"
        mkdir -p "$res" && cp -r "$tmp/res/." "$res"
        # aapt v1 ne connaît ni <id name=…/> ni android:lStar (API 31).
        find "$res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        sources+=(-S "$res")
      fi
    fi
    rm -rf "$tmp"
  done
done
paquets=($(printf '%s\n' "${paquets[@]}" | sort -u))
extra=$(printf '%s\n' "${paquets[@]:1}" | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$cadre" "${sources[@]}" \
  -J "$cible/gen" --custom-package "${paquets[0]}" --extra-packages "$extra" -F "$cible/resources.ap_"
javac -nowarn -d "$cible/main" $(find "$cible/gen" -name '*.java')
mkdir -p "$cible/test/com/android/tools"
cat > "$cible/test/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$cible/resources.ap_
android_custom_package=fr.evvania.verifapk
FIN
