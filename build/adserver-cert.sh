#!/bin/bash
# Makes the ad server stand-in's certificate (target/adserver.p12) and a trust store holding the
# JDK's CAs plus that certificate (target/adserver-trust.p12). Usage: adserver-cert.sh <target dir>
set -e
t="$1"; pw=changeit
[ -f "$t/adserver-trust.p12" ] && exit 0
mkdir -p "$t"; rm -f "$t/adserver.p12" "$t/adserver.crt"
keytool -genkeypair -noprompt -alias adserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=adserver.example -ext SAN=dns:adserver.example \
    -keystore "$t/adserver.p12" -storetype PKCS12 -storepass $pw -keypass $pw
keytool -exportcert -noprompt -alias adserver -keystore "$t/adserver.p12" -storepass $pw -file "$t/adserver.crt"
cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
    -destkeystore "$t/adserver-trust.p12" -deststoretype PKCS12 -deststorepass $pw >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias adserver -file "$t/adserver.crt" \
    -keystore "$t/adserver-trust.p12" -storetype PKCS12 -storepass $pw
