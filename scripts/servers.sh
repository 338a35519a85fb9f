#!/usr/bin/env bash
# Starts (or stops) the servers the library connects to, all on 127.0.0.1:
#   Redis cluster of three masters on 7001-7003, Cassandra on 9042, Kafka on 9092, MariaDB on 3306.
# Usage: scripts/servers.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
CONF=$ROOT/scripts/servers
STATE=$ROOT/.servers

wait_for() { # name, tries, command...
    local name=$1 tries=$2; shift 2
    for _ in $(seq "$tries"); do
        if "$@" >/dev/null 2>&1; then echo "$name is up"; return 0; fi
        sleep 2
    done
    echo "$name did not come up" >&2
    return 1
}

install_packages() {
    if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null || ! ls -d /usr/lib/jvm/java-17-openjdk-* >/dev/null 2>&1; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server redis-tools mariadb-server openjdk-17-jre-headless >/dev/null
    fi
    # Cassandra and Kafka run on Debian's JDK 17.
    JAVA17=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -1)/bin/java
}

classpath() { # name: resolves the server's jars through Maven once
    local file=$STATE/$1.classpath
    if [ ! -s "$file" ]; then
        mvn -q -B -f "$CONF/$1-pom.xml" dependency:build-classpath -Dmdep.outputFile="$file" >/dev/null
    fi
    cat "$file"
}

start_redis() {
    for port in 7001 7002 7003; do
        mkdir -p "$STATE/redis/$port"
        redis-server --port "$port" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file nodes.conf --requirepass changeme --masterauth changeme \
            --dir "$STATE/redis/$port" --daemonize yes --save "" --appendonly no \
            --logfile "$STATE/redis/$port/redis.log" --pidfile "$STATE/redis/$port/redis.pid"
    done
    wait_for "redis" 15 redis-cli -a changeme --no-auth-warning -p 7003 ping
    # A node that knows only itself is new; nodes that ran before rejoin their cluster on their own.
    if redis-cli -a changeme --no-auth-warning -p 7001 cluster info | grep -q cluster_known_nodes:1; then
        redis-cli -a changeme --no-auth-warning --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes >/dev/null
    fi
    wait_for "redis cluster" 30 bash -c "redis-cli -a changeme --no-auth-warning -p 7001 cluster info | grep -q cluster_state:ok"
}

start_mariadb() {
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    if ! mariadb-admin ping >/dev/null 2>&1; then
        (mariadbd-safe --bind-address=127.0.0.1 --port=3306 >"$STATE/mariadb.log" 2>&1 &)
    fi
    wait_for "mariadb" 30 mariadb-admin ping
    mariadb -e "CREATE DATABASE IF NOT EXISTS iTelBillingbilling;
        CREATE USER IF NOT EXISTS 'elvalio'@'127.0.0.1' IDENTIFIED BY 'elvalio';
        CREATE USER IF NOT EXISTS 'elvalio'@'localhost' IDENTIFIED BY 'elvalio';
        GRANT ALL ON iTelBillingbilling.* TO 'elvalio'@'127.0.0.1';
        GRANT ALL ON iTelBillingbilling.* TO 'elvalio'@'localhost';"
    mariadb iTelBillingbilling < "$ROOT/src/main/resources/schema.sql"
}

start_cassandra() {
    if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then echo "cassandra is up"; return 0; fi
    local cp; cp=$(classpath cassandra)
    mkdir -p "$STATE/cassandra/conf"
    cp "$CONF/cassandra-rackdc.properties" "$STATE/cassandra/conf/"
    { cat "$CONF/cassandra.yaml"
      echo "data_file_directories: [$STATE/cassandra/data]"
      echo "commitlog_directory: $STATE/cassandra/commitlog"
      echo "saved_caches_directory: $STATE/cassandra/saved_caches"
      echo "hints_directory: $STATE/cassandra/hints"
      echo "cdc_raw_directory: $STATE/cassandra/cdc_raw"
    } > "$STATE/cassandra/conf/cassandra.yaml"
    local opens=""
    for p in java.base/java.lang java.base/java.lang.module java.base/java.lang.reflect java.base/java.io java.base/java.nio \
             java.base/java.net java.base/java.math java.base/java.util java.base/java.util.concurrent \
             java.base/java.util.concurrent.atomic java.base/jdk.internal.loader java.base/jdk.internal.ref \
             java.base/jdk.internal.reflect java.base/jdk.internal.math java.base/jdk.internal.module \
             java.base/jdk.internal.util.jar java.base/jdk.internal.misc java.base/sun.nio.ch \
             jdk.management/com.sun.management.internal java.rmi/sun.rmi.registry java.rmi/sun.rmi.server \
             java.management.rmi/com.sun.jmx.remote.internal.rmi java.sql/java.sql; do
        opens="$opens --add-exports $p=ALL-UNNAMED --add-opens $p=ALL-UNNAMED"
    done
    # shellcheck disable=SC2086
    nohup "$JAVA17" -Xms512m -Xmx1g -Djdk.attach.allowAttachSelf=true $opens \
        -Dcassandra.config="file://$STATE/cassandra/conf/cassandra.yaml" -Dcassandra.storagedir="$STATE/cassandra" \
        -Dcassandra-foreground=yes -Dcassandra.jmx.local.port=7199 -Dcassandra.skip_wait_for_gossip_to_settle=0 \
        -cp "$STATE/cassandra/conf:$cp" org.apache.cassandra.service.CassandraDaemon \
        >"$STATE/cassandra.log" 2>&1 &
    echo $! > "$STATE/cassandra.pid"
    wait_for "cassandra" 90 bash -c "exec 3<>/dev/tcp/127.0.0.1/9042"
}

start_kafka() {
    if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then echo "kafka is up"; return 0; fi
    local cp; cp=$(classpath kafka)
    mkdir -p "$STATE/kafka"
    { cat "$CONF/kafka.properties"; echo "log.dirs=$STATE/kafka/data"; } > "$STATE/kafka/server.properties"
    if [ ! -f "$STATE/kafka/data/meta.properties" ]; then
        "$JAVA17" -cp "$cp" kafka.tools.StorageTool format -t "$("$JAVA17" -cp "$cp" kafka.tools.StorageTool random-uuid)" \
            -c "$STATE/kafka/server.properties" >"$STATE/kafka-format.log" 2>&1
    fi
    nohup "$JAVA17" -Xms256m -Xmx1g -cp "$cp" kafka.Kafka "$STATE/kafka/server.properties" >"$STATE/kafka.log" 2>&1 &
    echo $! > "$STATE/kafka.pid"
    wait_for "kafka" 60 bash -c "exec 3<>/dev/tcp/127.0.0.1/9092"
}

stop_all() {
    for port in 7001 7002 7003; do redis-cli -a changeme --no-auth-warning -p "$port" shutdown nosave >/dev/null 2>&1 || true; done
    for name in kafka cassandra; do
        if [ -f "$STATE/$name.pid" ]; then kill "$(cat "$STATE/$name.pid")" 2>/dev/null || true; rm -f "$STATE/$name.pid"; fi
    done
    mariadb-admin shutdown >/dev/null 2>&1 || true
}

case "${1:-}" in
    start)
        mkdir -p "$STATE"
        install_packages
        start_redis
        start_mariadb
        start_cassandra
        start_kafka
        ;;
    stop)
        stop_all
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
