#!/usr/bin/env bash
# Starts the host stand-in with the security patch loader, for app webapp (default), console or
# open, after the README's build command. Lays out ./work (git-ignored) with
# security/private-security-patch.jar; extra arguments go to the host (e.g. --server.port=8081).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
app=${1:-webapp}
shift || true
work="$top/work"
mkdir -p "$work/security"
cp "$top/001_patch/target/private-security-patch.jar" "$work/security/"
cd "$work"
exec java -Dloader.path="$top/002_loader/target/security-patch-loader.jar" \
    -jar "$top/stubs/host/target/host-stub-1.0.0-exec.jar" --spring.application.name="$app" "$@"
