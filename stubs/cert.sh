#!/usr/bin/env bash
# Makes the stand-in servers' TLS key (target/stubs/stub.p12) and a trust store holding only its
# certificate (target/stubs/trust.p12), once. The test JVM and the start command trust the stubs
# through -Djavax.net.ssl.trustStore; the app's code is unchanged. Password: changeit.
set -euo pipefail
D=${1:-$(dirname "$0")/../target/stubs}
mkdir -p "$D"
[ -f "$D/trust.p12" ] && exit 0
keytool -genkeypair -keystore "$D/stub.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=dns:localhost,dns:updates.example,ip:127.0.0.1 >/dev/null 2>&1
keytool -exportcert -keystore "$D/stub.p12" -storepass changeit -alias stub -file "$D/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -file "$D/stub.crt" >/dev/null 2>&1
echo "stubs: TLS key and trust store in $D"
