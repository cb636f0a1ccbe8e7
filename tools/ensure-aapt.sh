#!/bin/sh
# Makes sure Debian's aapt, android-framework-res and unzip are present.
# Installs them with apt-get when running as root (as CI does); otherwise fails with a clear message.
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
PKGS="aapt android-framework-res unzip"
have() { command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && [ -f "$FW" ]; }
have && exit 0
if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
  echo "[ensure-aapt] installing Debian packages: $PKGS" >&2
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q --no-install-recommends $PKGS >&2 \
    || { apt-get update -q >&2 && apt-get install -y -q --no-install-recommends $PKGS >&2; }
fi
have || { echo "[ensure-aapt] ERROR: need $FW and the commands aapt, unzip: apt-get install $PKGS" >&2; exit 1; }
