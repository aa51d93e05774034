#!/bin/sh
# Starts the stand-in servers of stubs/ on this machine (key and support API on 18443, licence
# server on 15443, connectivity-check pages on 18204 and, in TLS, 18205), runs the given command,
# then stops them. The probe's certificate for www.gstatic.com is made here, each run, in
# stubs/probe/tls/, with the trust store that pom.xml gives the test JVM.
# Usage: sh stubs/run.sh mvn -B test
cd "$(dirname "$0")/.." || exit 1
TLS=stubs/probe/tls
rm -rf $TLS && mkdir -p $TLS
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=www.gstatic.com \
  -addext subjectAltName=DNS:www.gstatic.com -keyout $TLS/key.pem -out $TLS/cert.pem 2>/dev/null &&
  keytool -importcert -noprompt -alias probe -file $TLS/cert.pem -keystore $TLS/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null || exit 1
python3 stubs/key-api/server.py 18443 target/support-reports.jsonl &
API=$!
python3 stubs/licence-server/server.py 15443 &
LIC=$!
python3 stubs/probe/server.py 18204 18205 $TLS/cert.pem $TLS/key.pem &
PROBE=$!
trap 'kill $API $LIC $PROBE 2>/dev/null' EXIT INT TERM
for port in 18443 15443 18204 18205; do
  i=0
  until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null; do
    i=$((i + 1)); [ $i -gt 50 ] && echo "stub on $port did not start" >&2 && exit 1; sleep 0.2
  done
done
"$@"
