#!/usr/bin/env bash
# The start and host commands (see README). Usage:
#   ./run.sh app [-Dapp.activity=...] [-Dapp.clicks=...] ...
#   ./run.sh host <module class> <method> [json or @file] [-Dhost.activity=true] ...
set -e
cd "$(dirname "$0")"
what=$1; shift
case "$what" in
  app) exec mvn -B -q -o test -Dtest=AppCommand -Dsurefire.failIfNoSpecifiedTests=false "$@" ;;
  host)
    module=$1 method=$2; shift 2
    args=()
    if [ $# -gt 0 ] && [[ $1 != -D* ]]; then args=("-Dhost.args=$1"); shift; fi
    exec mvn -B -q -o test -Dtest=HostCommand -Dsurefire.failIfNoSpecifiedTests=false \
      "-Dhost.module=$module" "-Dhost.method=$method" "${args[@]}" "$@" ;;
  *) echo "usage: $0 app|host ..." >&2; exit 2 ;;
esac
