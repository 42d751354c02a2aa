#!/usr/bin/env bash
# Stand-in for the dice/chat server (not part of this project): Debian's ncat in broker mode
# relays each line one client sends to every other client. Usage: stubs/server.sh [PORT]
set -euo pipefail
if ! command -v ncat >/dev/null; then
	apt-get update
	apt-get install -y ncat
fi
exec ncat --listen --keep-open --broker 127.0.0.1 "${1:-5000}"
