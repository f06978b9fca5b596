#!/usr/bin/env bash
# The start and host commands (see README). Usage:
#   ./run.sh app [-Dapp.activity=...] [-Dapp.clicks=...] ...
#   ./run.sh host <module class> <method> [json or @file] [-Dhost.activity=true] ...
#   ./run.sh ad <adapter or module class> [module method] [json or @file]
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
  ad)
    cls=$1; shift
    args=()
    if [ $# -gt 0 ] && [[ $1 != -D* && $1 != '{'* && $1 != @* ]]; then args=("-Dad.method=$1"); shift; fi
    if [ $# -gt 0 ] && [[ $1 != -D* ]]; then args+=("-Dad.args=$1"); shift; fi
    exec mvn -B -q -o test -Dtest=AdCommand -Dsurefire.failIfNoSpecifiedTests=false \
      "-Dad.class=$cls" "${args[@]}" "$@" ;;
  *) echo "usage: $0 app|host|ad ..." >&2; exit 2 ;;
esac
