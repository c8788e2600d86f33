#!/usr/bin/env bash
# Starts the cloud stand-in (HTTPS, port 443, in the background) and the host stand-in with the
# security patch loader (app webapp, console or open; default webapp), after the README's build
# command. Lays out ./work (git-ignored): security/private-security-patch.jar (left out with
# NO_PATCH=1, so the loader fetches it) and cloud/ with the jar the cloud serves and its index.
# Extra arguments go to the host (e.g. --server.port=8081); JVM options through JAVA_TOOL_OPTIONS.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
app=${1:-webapp}
shift || true
work="$top/work"
patch="$top/patch/target/private-security-patch.jar"
rm -rf "$work/security" "$work/cloud"
mkdir -p "$work/security" "$work/cloud"
[ "${NO_PATCH:-0}" = 1 ] || cp "$patch" "$work/security/"
cp "$patch" "$work/cloud/"
echo "${CLOUD_INDEX:-4.3 1.4.0 private-security-patch.jar}" > "$work/cloud/index"
cd "$work"
java -cp "$top/stubs/cloud/target/cloud-stub-1.0.0.jar" example.patchvendor.cloud.CloudStandIn "$work/cloud" &
cloud=$!
trap 'kill $cloud' EXIT
java -Djdk.net.hosts.file="$top/stubs/cloud/hosts" \
    -Djavax.net.ssl.trustStore="$top/stubs/cloud/cloud-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Dloader.path="$top/loader/target/security-patch-loader.jar" \
    -jar "$top/stubs/host/target/host-stub-1.0.0-exec.jar" --spring.application.name="$app" "$@"
