#!/usr/bin/env bash
# Runs a command (from the project's root) with the stand-in rail sites up: StandIn.java, standing in
# for erail.in, www.goibibo.com and runningstatus.in on 127.0.0.1:443, then stops them.
# The first run makes the stand-in's certificate and the trust store that the tests use (stubs/tls/).
# Usage: stubs/run.sh mvn test
set -e
cd "$(dirname "$0")"
if [ ! -f tls/trust.p12 ]; then
    mkdir -p tls
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=erail.in \
        -ext SAN=dns:erail.in,dns:www.goibibo.com,dns:runningstatus.in \
        -keystore tls/server.p12 -storetype PKCS12 -storepass standin -keypass standin
    keytool -exportcert -rfc -alias standin -keystore tls/server.p12 -storepass standin -file tls/standin.crt
    keytool -importcert -noprompt -alias standin -file tls/standin.crt \
        -keystore tls/trust.p12 -storetype PKCS12 -storepass standin
fi
java StandIn.java timetable.txt tls/server.p12 standin > tls/standin.log 2>&1 &
standin=$!
trap 'kill $standin' EXIT
for i in $(seq 150); do
    ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || break
    kill -0 $standin 2>/dev/null || { cat tls/standin.log; exit 1; }
    sleep 0.2
done
cd ..
"$@"
