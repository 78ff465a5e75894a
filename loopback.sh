#!/bin/sh
# Runs a command in a new network namespace that has only the loopback interface, so that the
# app's UDP broadcasts and its multicast group join never leave this machine. Loopback carries
# 127.0.0.1 (STA mode) and 192.168.4.2/24 (AP mode) plus a multicast route. Needs root.
exec unshare -n sh -c 'ip link set lo up && ip link set lo multicast on &&
  ip route add 224.0.0.0/4 dev lo && ip addr add 192.168.4.2/24 dev lo && exec "$@"' loopback "$@"
