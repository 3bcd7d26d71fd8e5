#!/usr/bin/env bash
# Starts the server as its users run it: PostgreSQL from Debian's packages (installed and started
# when it is not running), the role and database that the arguments name, the build, the TLS
# keystores (made with keytool when absent), then ros.ROS with key=value arguments.
# Settings (environment): DB_PORT DB_NAME DB_USER DB_PASS KEYSTORE_PASS; further key=value
# arguments are passed on to ros.ROS.
set -euo pipefail
cd "$(dirname "$0")"
DB_PORT=${DB_PORT:-5432}
DB_NAME=${DB_NAME:-myipfix}
DB_USER=${DB_USER:-myipfix}
DB_PASS=${DB_PASS:-myipfix}
KEYSTORE_PASS=${KEYSTORE_PASS:-changeit}

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_lsclusters -h | grep -q online; then
	pg_ctlcluster $(pg_lsclusters -h | awk 'NR==1{print $1, $2}') start
fi
psql_admin() { su postgres -c "psql -p $DB_PORT -v ON_ERROR_STOP=1 -tAc \"$1\""; }
if [ "$(psql_admin "select 1 from pg_roles where rolname='$DB_USER'")" != 1 ]; then
	psql_admin "create role $DB_USER login superuser password '$DB_PASS'"
fi
if [ "$(psql_admin "select 1 from pg_database where datname='$DB_NAME'")" != 1 ]; then
	psql_admin "create database $DB_NAME owner $DB_USER"
fi

for ks in quickstart roskeystore; do
	if [ ! -f resources/prepos/$ks.jks ]; then
		keytool -genkeypair -alias $ks -keyalg RSA -keysize 2048 -storetype jks -validity 3650 \
			-dname "CN=localhost" -keystore resources/prepos/$ks.jks -storepass "$KEYSTORE_PASS" -keypass "$KEYSTORE_PASS"
	fi
done

mvn -q -ntp -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" ros.ROS \
	"connectionURL=jdbc:postgresql://localhost:$DB_PORT/$DB_NAME" "dbUser=$DB_USER" "dbPass=$DB_PASS" \
	"keyStorePassword=$KEYSTORE_PASS" "$@"
