#!/bin/sh
# Desempacota os AARs baixados pelo Maven (classes.jar e res/) e gera o R com o aapt do Debian.
set -e
BASE=$(cd "$(dirname "$0")" && pwd)
ALVO="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$ALVO/classes" "$ALVO/generated-sources/r" "$ALVO/test-classes/com/android/tools"
RES_LIBS=""
PACOTES=""
for aar in "$ALVO"/aar/*.aar; do
    nome=$(basename "$aar" .aar)
    dir="$ALVO/aar/$nome"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && (cd "$ALVO/classes" && unzip -q -o "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        # o aapt do Debian não aceita <id name="x"/> nem android:lStar (API 31)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
        RES_LIBS="$RES_LIBS -S $dir/res"
        pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACOTES="$PACOTES${PACOTES:+:}$pacote"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" $RES_LIBS --extra-packages "$PACOTES" \
    -J "$ALVO/generated-sources/r" -F "$ALVO/recursos.ap_"
# o app fica com o seu R.java escrito à mão (mesmos ids, fixados em res/values/public.xml)
rm -f "$ALVO/generated-sources/r/br/nik/audiosdrive/R.java"
cat > "$ALVO/test-classes/com/android/tools/test_config.properties" <<FIM
android_resource_apk=$ALVO/recursos.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=br.nik.audiosdrive
FIM
