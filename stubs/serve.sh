#!/usr/bin/env bash
# Stand-in for the launcher's download server, which can't be had here: builds the files it
# serves from the sources beside this script, then hands them to Python's own HTTP server on
# 127.0.0.1. Usage: stubs/serve.sh PORT
set -euo pipefail
port="${1:?usage: stubs/serve.sh PORT}"
here="$(cd "$(dirname "$0")" && pwd)"
dir="$(mktemp -d)"
work="$(mktemp -d)"

echo 1 > "$dir/client-version.txt"
echo 1 > "$dir/cache-version.txt"

# The game client: a tiny main, packed as a runnable jar.
javac -d "$work/client" "$here/client/ClientStub.java"
jar --create --file "$dir/Zaryx-Client-linux.jar" --main-class ClientStub -C "$work/client" .

# The game cache: the four files the launcher requires, each with some content.
mkdir "$work/cache"
for name in main_file_cache.dat main_file_cache.dat2 main_file_cache.idx0 main_file_cache.idx1; do
    echo "stand-in cache data: $name" > "$work/cache/$name"
done
(cd "$work/cache" && python3 -m zipfile -c "$dir/cache.zip" main_file_cache.*)

# The bundled JDK: a folder whose bin/java hands on to this machine's java.
mkdir -p "$work/jdk/jdk-11"
cp -r "$here/jdk/bin" "$work/jdk/jdk-11/"
(cd "$work/jdk" && python3 -m zipfile -c "$dir/jdk-11-linux.zip" jdk-11)

rm -rf "$work"
echo "Serving $dir on http://127.0.0.1:$port/"
exec python3 -m http.server --bind 127.0.0.1 --directory "$dir" "$port"
