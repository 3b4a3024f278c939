#!/bin/sh
# Starts the agent on the state directory target/agent (laid out from the template that ships
# with part 008 when it is not there yet). Build first with: mvn -B package -DskipTests
# A first argument names another state directory; it is used as it is.
cd "$(dirname "$0")/.." || exit 1
STATE_DIR=${1:-target/agent}
if [ $# -eq 0 ] && [ ! -d "$STATE_DIR" ]; then
  mkdir -p "$STATE_DIR"
  cp -R 008_gcagent/src/main/resources/agent_state_template/. "$STATE_DIR"/
fi
exec java -DEMSTATE="$STATE_DIR" -cp 'target/classes:target/lib/*' oracle.sysman.gcagent.tmmain.TMMain
