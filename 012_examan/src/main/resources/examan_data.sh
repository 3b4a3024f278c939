#!/bin/sh
# Collects the raw data of one rack host for examan discovery and prints it as EXAMAN_DATA: each
# section is an element whose tags stand two spaces in, its text on the lines between. Sent as
# the command text over ssh (run by /bin/sh on localhost); ${CheckSwitch} is "switch" on an IB
# switch and "compute" on a compute node. A command that is missing leaves its section empty.
section() {
  echo "  <$1>"
  name=$1
  shift
  "$@" 2>/dev/null
  echo ""
  echo "  </$name>"
}
onecommand=/opt/oracle.SupportTools/onecommand
echo '<?xml version="1.0"?>'
echo "<EXAMAN_DATA>"
# The reader keeps the lines before the first section with it, so a first section takes them.
echo "  <EXAMAN_DATA_SCRIPT>"; echo "  </EXAMAN_DATA_SCRIPT>"
if [ "${CheckSwitch}" = "switch" ]; then
  section IBNETDISCOVER_P ibnetdiscover -p
  section IBNODES ibnodes
  section IBSWITCHES ibswitches
  section SWITCH_DCSPORTS dcsport -printconnectors
else
  echo "  <HOST_NAME>"; uname -n; echo "  </HOST_NAME>"
  echo "  <DOMAIN_NAME>"; hostname -d 2>/dev/null; echo "  </DOMAIN_NAME>"
  echo "  <OS_NAME>"; uname -s; echo "  </OS_NAME>"
  echo "  <RACK_SERIAL>"
  ipmitool sunoem cli 'show /SP system_identifier' 2>/dev/null | sed -n 's/.*system_identifier = .* //p'
  echo "  </RACK_SERIAL>"
  echo "  <PING_PATH>"; command -v ping; echo "  </PING_PATH>"
  echo "  <CPU_COUNT>"; grep -c ^processor /proc/cpuinfo 2>/dev/null; echo "  </CPU_COUNT>"
  section LSCPU_OUT lscpu
  section ETC_HOSTS cat "${EXAMAN_RACK_HOSTS:-/etc/hosts}"
  section ARP_ALL arp -an
  section IBNETDISCOVER_P ibnetdiscover -p
  section ETC_ORACLE_CELL_IP cat "${EXAMAN_RACK_CELLIP:-/etc/oracle/cell/network-config/cellip.ora}"
  section ONECOMMAND_DBMACHINE_XML cat $onecommand/databasemachine.xml
  section ONECOMMAND_CATALOG_XML cat $onecommand/catalog.xml
fi
echo "</EXAMAN_DATA>"
