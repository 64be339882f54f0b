#!/bin/bash
# Starts the stand-in FoxGate backend (valvolix.foxgate.stubs.VendorBackend) for central.example and hub.example.
# usage: stubs/backend.sh <folder> [port]   (port 443 by default, as FoxGate's URLs have none)
# The folder holds isp.txt, hostnames.txt, ranges.txt, tors.txt and version.txt (see VendorBackend). On first use this
# creates in it keystore.p12 (key pair, SAN central.example and hub.example), truststore.p12 (its certificate) and hosts.
# Point FoxGate's JVM at it with:
#   -Djdk.net.hosts.file=<folder>/hosts -Djavax.net.ssl.trustStore=<folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
dir=$(cd "$1" && pwd); port=${2:-443}
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
if [ ! -f "$dir/keystore.p12" ]; then
  ${bin}keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=central.example \
    -ext SAN=dns:central.example,dns:hub.example -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit
  ${bin}keytool -exportcert -alias backend -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/backend.crt"
  ${bin}keytool -importcert -noprompt -alias backend -file "$dir/backend.crt" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit
  echo "127.0.0.1 central.example hub.example" > "$dir/hosts"
fi
exec ${bin}java -cp "$(dirname "$0")/target/foxgate-stubs-1.0.0.jar" valvolix.foxgate.stubs.VendorBackend "$port" "$dir" "$dir/keystore.p12" changeit
