#!/usr/bin/env bash
# Starts the replacement for the update server https://updates.example (see nginx.conf): makes a
# self-signed certificate for updates.example and a trust store holding it, then serves the folder
# $RUN/www as https://updates.example/download/updates/ on 127.0.0.1:443 (needs root for the port).
# RUN is target/update-server unless UPDATE_SERVER_DIR says otherwise. Running again is harmless.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${UPDATE_SERVER_DIR:-$here/../../target/update-server}
mkdir -p "$run/www"
run=$(cd "$run" && pwd)
if [ ! -f "$run/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=updates.example \
    -addext subjectAltName=DNS:updates.example -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias updates.example -file "$run/cert.pem" \
    -keystore "$run/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
if [ -f "$run/nginx.pid" ] && kill -0 "$(cat "$run/nginx.pid")" 2>/dev/null; then exit 0; fi
pkill -f "nginx -c $run/nginx.conf" || true # one left from before a clean of target/
sed "s#@RUN@#$run#g" "$here/nginx.conf" > "$run/nginx.conf"
nginx -c "$run/nginx.conf"
echo "update server: https://updates.example/download/updates/ -> $run/www"
