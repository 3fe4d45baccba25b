#!/bin/bash
# Starts the regulator side of the direct filing: this same program in Jetty on port 8081, on its
# own database (made by services.sh), Redis key prefix and folders, each set by a JVM system
# property over config.properties. The client instance (mvn jetty:run) files to it through
# api.direct.host. Further arguments go to mvn.
cd "$(dirname "$0")/.."
DB=jdbc:postgresql://127.0.0.1:5432/obsavex_regulator
R=/tmp/obsavex-regulator
exec mvn jetty:run -Djetty.port=8081 -Djdbc.url=$DB -Dxdb.url=$DB -Dredis.key.prefix=regulator: \
	-DSSE_REPORT_HOME=$R/report -DXBRL_CACHE_HOME=$R/cache -Dapi.data.home=$R/api-data \
	-DREPORT_DISC_HOME=$R/disc -DERRORXBRL_EXPORT_PATH=$R/errorxbrl "$@"
