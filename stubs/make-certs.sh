#!/usr/bin/env bash
# Stand-in material for a try or a test: makes the TLS transport certificates for the stand-in
# license server (stubs/LicenseServerStub.java) and its client. These are transport certificates
# only; no key for signing licenses or license-server responses is made.
# Usage: bash stubs/make-certs.sh DIR
# Writes ca.crt, server.crt, server.key, client.crt and client.key (PKCS#8 PEM) into DIR.
set -euo pipefail
dir=$1
mkdir -p "$dir"
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=license-test-ca \
  -keyout ca.key -out ca.crt 2>/dev/null
sign() {
  openssl req -new -newkey rsa:2048 -nodes -subj "/CN=$2" -keyout "$1.key" -out "$1.csr" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -days 30 \
    -extfile <(printf '%s\n' "$3") -out "$1.crt" 2>/dev/null
}
sign server localhost "subjectAltName=DNS:localhost,IP:127.0.0.1"
sign client license-client "extendedKeyUsage=clientAuth"
rm -f ./*.csr ca.srl
