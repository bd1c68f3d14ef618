#!/bin/bash
# Installs and starts everything the service needs on this machine, then builds the WAR and runs
# it in WildFly: MariaDB (the gercon unit, the Kayako and Gercon stand-in databases, Redmine's),
# Redmine 5 on port 3000, WildFly 26 on port 8080. Running it again redeploys the WAR.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
WILDFLY_VERSION=26.1.3.Final
WILDFLY_HOME=${WILDFLY_HOME:-/opt/wildfly-$WILDFLY_VERSION}
export REDMINE_API_KEY=${REDMINE_API_KEY:-0123456789abcdef0123456789abcdef01234567}
export REDMINE_WATCHER_MAIL=${REDMINE_WATCHER_MAIL:-suporte@dalbelor.local}

wait_for() { # url, seconds
	for _ in $(seq "$2"); do curl -s -o /dev/null "$1" && return 0; sleep 1; done
	echo "no answer from $1" >&2; return 1
}

if ! dpkg -s mariadb-server redmine redmine-mysql puma unzip curl >/dev/null 2>&1; then
	apt-get update -q
	echo "redmine redmine/instances/default/dbconfig-install boolean false" | debconf-set-selections
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redmine redmine-mysql puma unzip curl
fi

# MariaDB: one database and user for each part; the passwords are those of hosts/wildfly.properties.
mysqladmin ping >/dev/null 2>&1 || setsid service mariadb start >/dev/null 2>&1
mysql <<EOF
CREATE DATABASE IF NOT EXISTS gercon;
CREATE DATABASE IF NOT EXISTS kayako;
CREATE DATABASE IF NOT EXISTS GERCON;
CREATE DATABASE IF NOT EXISTS redmine CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gercon'@'localhost' IDENTIFIED BY 'gercon';
CREATE USER IF NOT EXISTS 'kayako'@'localhost' IDENTIFIED BY 'kayako';
CREATE USER IF NOT EXISTS 'cache'@'localhost' IDENTIFIED BY 'cache';
CREATE USER IF NOT EXISTS 'redmine'@'localhost' IDENTIFIED BY 'redmine';
GRANT ALL ON gercon.* TO 'gercon'@'localhost';
GRANT ALL ON kayako.* TO 'kayako'@'localhost';
GRANT ALL ON GERCON.* TO 'cache'@'localhost';
GRANT ALL ON redmine.* TO 'redmine'@'localhost';
EOF
mysql kayako < stubs/kayako/schema.sql
mysql GERCON < stubs/gercon/schema.sql

# Redmine from Debian's packages, with the stand-in plugin and the configuration of hosts/redmine-seed.rb.
# Puma serves it: redmine-java-api uploads attachments chunked, and Thin stores chunked bodies undecoded.
if ! curl -s -o /dev/null http://127.0.0.1:3000/; then
	cat > /etc/redmine/default/database.yml <<EOF
production:
  adapter: mysql2
  database: redmine
  host: localhost
  username: redmine
  password: redmine
  encoding: utf8mb4
EOF
	echo "gem 'puma'" > /usr/share/redmine/Gemfile.local
	mkdir -p /usr/share/redmine/plugins
	cp -r stubs/redmine/api_ok /usr/share/redmine/plugins/
	cd /usr/share/redmine
	RAILS_ENV=production bundle exec rake db:migrate >/dev/null
	RAILS_ENV=production bundle exec rails runner "$ROOT/hosts/redmine-seed.rb"
	setsid nohup bundle exec rails server -u puma -e production -b 127.0.0.1 -p 3000 > /var/log/redmine-server.log 2>&1 &
	cd "$ROOT"
	wait_for http://127.0.0.1:3000/ 120
fi

# WildFly, from Maven Central, with the WAR built here.
if [ ! -d "$WILDFLY_HOME" ]; then
	mvn -q -B dependency:copy -Dartifact=org.wildfly:wildfly-dist:$WILDFLY_VERSION:zip -DoutputDirectory=/tmp
	unzip -q -o /tmp/wildfly-dist-$WILDFLY_VERSION.zip -d "$(dirname "$WILDFLY_HOME")"
	# Lets web.xml's data source read its settings from system properties.
	sed -i 's|<spec-descriptor-property-replacement>false<|<spec-descriptor-property-replacement>true<|' \
		"$WILDFLY_HOME/standalone/configuration/standalone.xml"
fi
mvn -q -B package -DskipTests
DEPLOYMENTS=$WILDFLY_HOME/standalone/deployments
rm -f "$DEPLOYMENTS"/integracao.war.*
cp target/integracao.war "$DEPLOYMENTS/"
if ! curl -s -o /dev/null http://127.0.0.1:8080/; then
	setsid nohup "$WILDFLY_HOME/bin/standalone.sh" -P "$ROOT/hosts/wildfly.properties" > /var/log/wildfly.log 2>&1 &
fi
for _ in $(seq 180); do
	[ -e "$DEPLOYMENTS/integracao.war.deployed" ] && echo "service at http://localhost:8080/integracao" && exit 0
	[ -e "$DEPLOYMENTS/integracao.war.failed" ] && cat "$DEPLOYMENTS/integracao.war.failed" >&2 && exit 1
	sleep 1
done
echo "integracao.war was not deployed; see /var/log/wildfly.log" >&2
exit 1
