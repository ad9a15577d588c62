#!/bin/sh
# Starts the device stand-in (org.belrito.stubs.Device, not part of the app): builds the app and the
# test sources with Maven, then runs the device on this terminal. Arguments: [XSI data folder] [--ldap] [--eas]
cd "$(dirname "$0")/.." || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/device.cp -Dmdep.includeScope=test || exit 1
exec java -Xmx2g -cp "target/test-classes:target/classes:$(cat target/device.cp):target/aar/monitor/classes.jar" \
	org.belrito.stubs.Device "$@"
