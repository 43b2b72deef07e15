#!/usr/bin/env bash
# Builds the native tunnel stand-in into target/native/libradar-tunnel.so (on java.library.path
# for the tests and the start).
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  "$base/stubs/native/radar_tunnel.c" -o "$base/target/native/libradar-tunnel.so"
