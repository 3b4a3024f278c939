#!/usr/bin/env bash
# Local XMPP server for the XMPP protocol test (Debian's prosody), on 127.0.0.1 only.
#   host 127.0.0.1, client port 5222, domain localhost
#   accounts gcagent1@localhost / gcagent1-Secret1 and gcagent2@localhost / gcagent2-Secret2
#   plain (non-TLS) login allowed: legacy jabber:iq:auth and SASL PLAIN; STARTTLS offered, not
#   required (self-signed certificate made here)
# Idempotent: installs, writes its own configuration, starts prosody once, creates the accounts.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v prosody >/dev/null 2>&1; then
    apt-get install -y -qq prosody openssl >/dev/null
fi
ETC=/etc/prosody-gcagent
DATA=/var/lib/prosody-gcagent
RUN=/run/prosody-gcagent
mkdir -p "$ETC/certs" "$DATA" "$RUN"
if [ ! -f "$ETC/certs/localhost.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -keyout "$ETC/certs/localhost.key" -out "$ETC/certs/localhost.crt" >/dev/null 2>&1
fi
chown -R prosody:prosody "$DATA" "$RUN" "$ETC/certs"
cat > "$ETC/prosody.cfg.lua" <<CFG
pidfile = "$RUN/prosody.pid"
data_path = "$DATA"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = {}
modules_enabled = { "roster"; "saslauth"; "legacyauth"; "tls"; "disco"; "offline" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "$DATA/prosody.log"; error = "$DATA/prosody.err" }
VirtualHost "localhost"
    ssl = { key = "$ETC/certs/localhost.key"; certificate = "$ETC/certs/localhost.crt" }
CFG
if ! { [ -f "$RUN/prosody.pid" ] && kill -0 "$(cat "$RUN/prosody.pid")" 2>/dev/null; }; then
    prosodyctl --config "$ETC/prosody.cfg.lua" start >/dev/null
fi
for i in $(seq 1 40); do
    (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && break
    sleep 0.25
done
prosodyctl --config "$ETC/prosody.cfg.lua" register gcagent1 localhost gcagent1-Secret1
prosodyctl --config "$ETC/prosody.cfg.lua" register gcagent2 localhost gcagent2-Secret2
