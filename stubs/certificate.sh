#!/usr/bin/env bash
# Makes the self-signed TLS certificate of the stub backend (stubs/host/ru/weldaro/stubs/StubBackend.kt).
# Usage: bash stubs/certificate.sh OUT.jks   (does nothing when OUT.jks already exists)
# OUT.jks (JKS, password "changeit") holds the key pair (alias "stub-backend") whose certificate names
# every host in stubs/hosts plus IP 127.0.0.1, and the same certificate again as a trustedCertEntry
# (alias "stub-backend-ca"), so one file serves as the server's key store and as the clients' trust store
# (-Djavax.net.ssl.trustStore=OUT.jks -Djavax.net.ssl.trustStorePassword=changeit). The JDK's
# default trust manager also accepts a key entry's certificate, but other providers (Conscrypt,
# installed by Robolectric) read only trustedCertEntry aliases.
set -euo pipefail
out="${1:?usage: certificate.sh OUT.jks}"
[ -e "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
tmp="$out.tmp.$$"
pem="$out.pem.$$"
trap 'rm -f "$tmp" "$pem"' EXIT
san="dns:localhost,dns:app-host.example,dns:app.example,dns:club.example"
san="$san,dns:xn--73-dlchgafpc3c.xn--p1ai,dns:mirror-origin.example,dns:oauth.telegram.org,ip:127.0.0.1"
keytool -genkeypair -noprompt -alias stub-backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=app-host.example, OU=Stub backend, O=Weldaro test" -ext "SAN=$san" \
  -storetype JKS -keystore "$tmp" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias stub-backend -keystore "$tmp" -storepass changeit -file "$pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub-backend-ca -file "$pem" -storetype JKS \
  -keystore "$tmp" -storepass changeit >/dev/null 2>&1
mv "$tmp" "$out"
