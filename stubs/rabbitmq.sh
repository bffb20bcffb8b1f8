#!/usr/bin/env bash
# Stand-in for the data exchange server, part 1: Debian's real RabbitMQ broker on localhost:5672,
# with the virtual host and account that TRECISClient logs in with. Safe to run twice.
set -euo pipefail
if ! command -v rabbitmq-server >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
fi
export RABBITMQ_NODENAME=rabbit@localhost RABBITMQ_NODE_PORT=5672
if ! rabbitmqctl -q status >/dev/null 2>&1; then
	rabbitmq-server -detached
fi
for i in $(seq 60); do
	rabbitmqctl -q await_startup >/dev/null 2>&1 && break
	sleep 1
done
rabbitmqctl await_startup
rabbitmqctl -q list_vhosts | grep -qx dataexchange || rabbitmqctl add_vhost dataexchange
rabbitmqctl -q list_users | grep -q '^YOUR_USERNAME\b' || rabbitmqctl add_user YOUR_USERNAME YOUR_PASSWORD
rabbitmqctl set_permissions -p dataexchange YOUR_USERNAME '.*' '.*' '.*'
