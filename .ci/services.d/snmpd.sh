#!/usr/bin/env bash
# snmpd for the SNMP fetchlet and trap receivelet tests, on 127.0.0.1 only. Fixed values the tests use:
#   agent:     udp 127.0.0.1:11161
#   v1/v2c:    community "gcagent" (read-only)
#   v3:        user "gcagentv3", authPriv, SHA "gcagentauth1", AES "gcagentpriv1"
# Also installs the snmp tools (snmptrap, snmpwalk) that the trap test sends with.
# Idempotent: installs only what is missing and starts snmpd only if it is not running.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v snmpd >/dev/null 2>&1 || ! command -v snmptrap >/dev/null 2>&1; then
    apt-get install -y -qq snmpd snmp >/dev/null
fi

DIR=/var/lib/gcagent-snmpd
PID=$DIR/snmpd.pid
mkdir -p "$DIR"
if [ -s "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
    echo "snmpd already running (pid $(cat "$PID"))"
    exit 0
fi
rm -f "$DIR"/snmpd.conf.persist "$DIR"/snmpd.conf   # persistent USM entries from an earlier run
cat > "$DIR/gcagent-snmpd.conf" <<CONF
[snmp] persistentDir $DIR
agentaddress udp:127.0.0.1:11161
rocommunity gcagent 127.0.0.1
createUser gcagentv3 SHA gcagentauth1 AES gcagentpriv1
rouser gcagentv3 priv
sysLocation gcagent test
sysContact root@localhost
CONF
MIBS= MIBDIRS=/nonexistent snmpd -C -c "$DIR/gcagent-snmpd.conf" -p "$PID" -Lf "$DIR/snmpd.log"
for i in $(seq 1 20); do
    if MIBS= MIBDIRS=/nonexistent snmpget -v2c -c gcagent -t 1 -r 0 127.0.0.1:11161 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1; then
        echo "snmpd up on 127.0.0.1:11161"
        exit 0
    fi
    sleep 0.5
done
echo "snmpd did not answer" >&2
cat "$DIR/snmpd.log" >&2 || true
exit 1
