#!/usr/bin/env bash
# Local sshd for the SSH tests (openssh-server), on 127.0.0.1 only.
#   host 127.0.0.1, port 2222, config and keys in /var/lib/agent-test-sshd
#   user gcsshpw   password gcsshpw-Secret1   (password login)
#   user gcsshkey  key /var/lib/agent-test-sshd/id_rsa (no passphrase; also password gcsshkey-Secret1)
# Idempotent: installs, creates the users and keys once, (re)starts its own sshd.
set -euo pipefail
DIR=/var/lib/agent-test-sshd
PORT=2222

export DEBIAN_FRONTEND=noninteractive
if [ ! -x /usr/sbin/sshd ]; then
    apt-get install -y -qq openssh-server >/dev/null
fi
command -v perl >/dev/null || apt-get install -y -qq perl-base >/dev/null
command -v unzip >/dev/null || apt-get install -y -qq unzip >/dev/null

mkdir -p "$DIR/authorized_keys" /run/sshd
for u in gcsshpw gcsshkey; do
    id "$u" >/dev/null 2>&1 || useradd -m -s /bin/bash "$u"
    echo "$u:$u-Secret1" | chpasswd
done
[ -f "$DIR/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N '' -f "$DIR/ssh_host_rsa_key"
[ -f "$DIR/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$DIR/id_rsa"
chmod 644 "$DIR/id_rsa"
cp "$DIR/id_rsa.pub" "$DIR/authorized_keys/gcsshkey"
chmod 755 "$DIR" "$DIR/authorized_keys"
chmod 644 "$DIR/authorized_keys/gcsshkey"

cat > "$DIR/sshd_config" <<CONF
Port $PORT
ListenAddress 127.0.0.1
HostKey $DIR/ssh_host_rsa_key
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
AuthorizedKeysFile $DIR/authorized_keys/%u
StrictModes no
UsePAM no
PermitRootLogin no
MaxSessions 50
MaxStartups 100
AllowUsers gcsshpw gcsshkey
Subsystem sftp internal-sftp
CONF

if [ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; then
    kill "$(cat "$DIR/sshd.pid")"
    sleep 1
fi
/usr/sbin/sshd -f "$DIR/sshd_config"
for i in 1 2 3 4 5 6 7 8 9 10; do
    (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
    sleep 0.5
done
echo "sshd on 127.0.0.1:$PORT"
