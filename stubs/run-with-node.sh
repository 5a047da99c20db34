#!/bin/bash
# Runs iShell against the iSense node STAND-IN (stubs/node/NodeStandIn.java), not a node: socat
# makes a pseudo-terminal pair, the stand-in sits on one end and reads its commands from this
# terminal (packet <type> <hex> | text <string> | seraerial <src> <dest> <lqi> <hex> | sleep <ms>),
# and iShell (target/ishell.jar, from `mvn package`) gets the other end as serial_port, with a
# settings file of its own (ISHELL_SETTINGS, default ~/.ishell-standin.properties).
# Closing iShell or Ctrl-C ends all three.
cd "$(dirname "$0")/.." || exit 1
if [ ! -f target/ishell.jar ]; then
	echo "target/ishell.jar is missing: run 'mvn package' first" >&2
	exit 1
fi
settings=${ISHELL_SETTINGS:-$HOME/.ishell-standin.properties}
dir=$(mktemp -d /tmp/ishell-node.XXXXXX)
pids=()
cleanup() {
	trap - EXIT INT TERM
	for p in "${pids[@]}"; do kill "$p" 2>/dev/null; done
	rm -rf "$dir"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

socat "pty,raw,echo=0,link=$dir/node" "pty,raw,echo=0,link=$dir/ishell" &
pids+=($!)
for i in $(seq 50); do [ -e "$dir/node" ] && [ -e "$dir/ishell" ] && break; sleep 0.1; done

touch "$settings"
sed -i '/^serial_port=/d' "$settings"
echo "serial_port=$dir/ishell" >> "$settings"

java stubs/node/NodeStandIn.java "$dir/node" 0<&0 &
pids+=($!)
java -Dishell.settings="$settings" -jar target/ishell.jar &
ishell=$!
pids+=($ishell)
wait $ishell
