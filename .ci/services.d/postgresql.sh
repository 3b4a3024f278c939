#!/usr/bin/env bash
# Local PostgreSQL for the SQL tests (Debian's postgresql), on 127.0.0.1 only.
#   host 127.0.0.1, port 5432, database gcagenttest
#   role gcagent   password gcagent-Secret1   (password login over TCP)
# Idempotent: installs, starts the cluster, creates the role and database once.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v pg_ctlcluster >/dev/null 2>&1 || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get install -y -qq postgresql >/dev/null
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$VER main"; then
    pg_createcluster "$VER" main >/dev/null
fi
CONF=/etc/postgresql/$VER/main
sed -i "s/^#\?listen_addresses *=.*/listen_addresses = '127.0.0.1'/" "$CONF/postgresql.conf"
sed -i "s/^#\?port *=.*/port = 5432/" "$CONF/postgresql.conf"
if pg_lsclusters -h | awk -v v="$VER" '$1==v && $2=="main" {print $4}' | grep -q online; then
    pg_ctlcluster "$VER" main reload
else
    pg_ctlcluster "$VER" main start
fi
for i in $(seq 1 20); do
    su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break
    sleep 0.5
done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='gcagent'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"create role gcagent login password 'gcagent-Secret1'\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='gcagenttest'\"" | grep -q 1 \
    || su postgres -c "createdb -O gcagent gcagenttest"
echo "postgresql on 127.0.0.1:5432"
