#!/bin/sh
# Sends the agent of a state directory one lifecycle request: emdctl.sh status agent | emdctl.sh stop agent.
# The state directory is target/agent (as bin/agent.sh lays it out) unless EMSTATE names another.
# Build first with: mvn -B package -DskipTests
cd "$(dirname "$0")/.." || exit 1
exec java -DEMSTATE="${EMSTATE:-target/agent}" -cp 'target/classes:target/lib/*' oracle.sysman.gcagent.util.clients.emdctlj.EmdCtl "$@"
