#!/usr/bin/env bash
# Starts and stops the servers Theta Chat talks to, all on this machine:
#   - ejabberd 23.01 (Debian) on localhost:5222, configured from stubs/ejabberd/ejabberd.yml;
#   - the stand-in for the app's own HTTP backend (stubs/backend/backend.py) on localhost:8090.
# Usage: stubs/servers.sh start|stop
# Everything they write lives in $THETACHAT_SERVERS_DIR (default /tmp/thetachat-servers):
#   ejabberd/ (config copy), spool/ (Mnesia, ejabberd.db = SQLite incl. the mod_mam archive),
#   logs/, backend/ (backend.db, files/, backend.log with the "CODE <phone> <code>" lines,
#   backend.pid), ejabberdctl (ejabberdctl bound to this node), admin-password.
# Needs root (or the ejabberd user): ejabberdctl runs ejabberd as the ejabberd user, and so
# this script runs the backend as that user too.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${THETACHAT_SERVERS_DIR:-/tmp/thetachat-servers}
export THETACHAT_SERVERS_DIR=$DATA
CTL=$DATA/ejabberdctl
PIDFILE=$DATA/backend/backend.pid
BACKEND_URL=http://localhost:8090/version/android/0.3.5
PYTHON=/usr/bin/python3    # Debian's (the ejabberd user may not reach another one)
[ -x "$PYTHON" ] || PYTHON=python3

AS_EJABBERD=()
if [ "$(id -u)" = 0 ]; then
    AS_EJABBERD=(env HOME="$(getent passwd ejabberd | cut -d: -f6)"
                 setpriv --reuid=ejabberd --regid=ejabberd --init-groups)
fi

prepare() {
    mkdir -p "$DATA/ejabberd" "$DATA/spool" "$DATA/logs" "$DATA/backend/files"
    sed "s|__DATA__|$DATA|g" "$HERE/ejabberd/ejabberd.yml" > "$DATA/ejabberd/ejabberd.yml"
    # the project's own ejabberd module, on ejabberd's code path (ejabberdctl reads ejabberdctl.cfg)
    mkdir -p "$DATA/thetachat/ebin"
    erlc -o "$DATA/thetachat/ebin" "$HERE/ejabberd/mod_thetachat_store.erl"
    echo "ERL_OPTIONS=\"-pa $DATA/thetachat/ebin\"" > "$DATA/ejabberd/ejabberdctl.cfg"
    cat > "$CTL" <<EOF
#!/bin/sh
exec /usr/sbin/ejabberdctl --node thetachat@localhost --config-dir "$DATA/ejabberd" \\
    --config "$DATA/ejabberd/ejabberd.yml" --spool "$DATA/spool" --logs "$DATA/logs" "\$@"
EOF
    chmod 755 "$CTL"
    echo '{lookup,["file","native"]}.' > "$DATA/ejabberd/inetrc"
    [ -f "$DATA/admin-password" ] || head -c 18 /dev/urandom | base64 | tr -d '/+=' > "$DATA/admin-password"
    if [ "$(id -u)" = 0 ]; then chown -R ejabberd: "$DATA"; fi
}

backend_alive() {    # running and not a zombie
    local state
    [ -f "$PIDFILE" ] && read -r _ _ state _ < "/proc/$(cat "$PIDFILE")/stat" 2>/dev/null && [ "$state" != Z ]
}

backend_answers() {
    python3 -c 'import sys, urllib.request; urllib.request.urlopen(sys.argv[1], timeout=2).read()' \
        "$BACKEND_URL" 2>/dev/null
}

start() {
    prepare
    if ! "$CTL" status >/dev/null 2>&1; then
        if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
            echo "servers.sh: port 5222 is taken by another server; stop it first" >&2
            exit 1
        fi
        ulimit -n 65536 2>/dev/null || true    # one socket per client: room for many test logins
        "$CTL" start
        if ! "$CTL" started || ! "$CTL" status >/dev/null; then
            echo "servers.sh: ejabberd did not start; log: $DATA/logs/ejabberd.log" >&2
            tail -n 30 "$DATA/logs/ejabberd.log" >&2 || true
            exit 1
        fi
    fi
    if ! "$CTL" check_account admin localhost >/dev/null 2>&1; then
        "$CTL" register admin localhost "$(cat "$DATA/admin-password")"
    fi

    if ! backend_alive; then
        "${AS_EJABBERD[@]}" "$PYTHON" "$HERE/backend/backend.py" >> "$DATA/backend/backend.log" 2>&1 &
        echo $! > "$PIDFILE"
    fi
    for _ in $(seq 50); do
        if backend_answers; then
            echo "servers.sh: ejabberd on localhost:5222, backend on localhost:8090, data in $DATA"
            return 0
        fi
        backend_alive || break
        sleep 0.2
    done
    echo "servers.sh: the backend does not answer; log: $DATA/backend/backend.log" >&2
    tail -n 30 "$DATA/backend/backend.log" >&2 || true
    exit 1
}

stop() {
    if backend_alive; then
        kill "$(cat "$PIDFILE")"
        for _ in $(seq 50); do backend_alive || break; sleep 0.1; done
    fi
    rm -f "$PIDFILE"
    if [ -x "$CTL" ] && "$CTL" status >/dev/null 2>&1; then
        "$CTL" stop >/dev/null
        "$CTL" stopped
    fi
    echo "servers.sh: stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
