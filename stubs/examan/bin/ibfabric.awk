# Shared by the stand-in IB commands: reads the hosts file, then the fabric file, and prints in
# the form named by the variable "mode" (ibnetdiscover_p or ibnodes). The GUID of a device is
# built from the last byte of its address.
FNR == NR { if ($0 !~ /^#/ && NF > 1) addr[$3] = $1; next }
/^#/ || NF < 5 { next }
function last(a,  p) { split(a, p, "."); return p[4] }
function guid(n) { return sprintf("0x002128000100%04x", last(addr[n]) + 0) }
function desc(n, kind) {
  if (kind == "SW") return "SUN DCS 36P QDR " n " " addr[n]
  return n " " kind " " addr[n] " HCA-1"
}
{
  sw = $1; sp = $2; node = $3; np = $4; kind = $5
  if (mode == "ibnetdiscover_p") {
    printf "SW     %d %2d %s 4x QDR - %s %5d %2d %s ( '%s' - '%s' )\n", last(addr[sw]), sp, guid(sw), (kind == "SW" ? "SW" : "CA"), last(addr[node]), np, guid(node), desc(sw, "SW"), desc(node, kind)
  } else if (mode == "ibnodes") {
    if (!(sw in seen)) { seen[sw] = 1; printf "Switch\t: %s ports 36 \"%s\" enhanced port 0 lid %d lmc 0\n", guid(sw), desc(sw, "SW"), last(addr[sw]) }
    if (kind != "SW" && !(node in seen)) { seen[node] = 1; printf "Ca\t: %s ports 2 \"%s\"\n", guid(node), desc(node, kind) }
  }
}
