# Creates the sbin directory of a remote cache for its privileged user. Read by /bin/sh on its
# standard input; the agent fills in the directories and the user.
BINDIR='%%%%%REMOTE_BINDIR%%%%%'
SBINDIR='%%%%%REMOTE_SBINDIR%%%%%'
PARENT='%%%%%REMOTE_PARENT%%%%%'
GPARENT='%%%%%REMOTE_GPARENT%%%%%'
PRIVUSER='%%%%%REMOTE_PRIV_USER%%%%%'

mkdir -p "$SBINDIR" || exit 1
chmod 755 "$GPARENT" "$PARENT" "$SBINDIR" 2>/dev/null
if [ "$(id -u)" = "0" ]; then
    chown "$PRIVUSER" "$SBINDIR" || exit 1
fi
echo "sbin directory $SBINDIR ready (agent bin $BINDIR)"
exit 0
