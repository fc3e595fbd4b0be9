#!/usr/bin/env bash
# Part of the stubs/ stand-in: makes, once per build folder, the certificate that the stub server shows for every
# HTTPS host the app calls, and the trust store that the JVM hosting the app trusts it by.
set -eu
out="$1/stubs"; password="$2"
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
hosts="restapi.amap.com api.deepseek.com api.github.com github.com gitee.com objects.githubusercontent.com release-assets.githubusercontent.com raw.githubusercontent.com passport2.chaoxing.com i.chaoxing.com i.mooc.chaoxing.com mooc1.chaoxing.com mooc2-ans.chaoxing.com"
san=$(printf 'dns:%s,' $hosts); san=${san%,}
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" -ext "SAN=$san" \
  -keystore "$out/keystore.p12" -storetype PKCS12 -storepass "$password" -keypass "$password" >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore "$out/keystore.p12" -storepass "$password" -file "$out/stubs.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$out/stubs.cer" -keystore "$out/truststore.p12" -storetype PKCS12 \
  -storepass "$password" >/dev/null 2>&1
