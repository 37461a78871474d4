#!/bin/bash
# Builds the bundles and starts the Eclipse IDE workbench with them.
# Usage: ./start.sh [WORKSPACE] [FILE...]   (FILEs, e.g. a .js file, are opened in the workbench once it is up)
set -e
cd "$(dirname "$0")"
if [ -z "$DBUS_SESSION_BUS_ADDRESS" ] && command -v dbus-run-session > /dev/null; then
	exec dbus-run-session -- "$0" "$@"
fi
WS=$(realpath -m "${1:-$HOME/js-workspace}")
[ $# -gt 0 ] && shift
[ -n "$SKIP_BUILD" ] || mvn -B -q install -DskipTests

# config.ini lists every bundle of runtime/target/eclipse/plugins (entries are relative to the osgi jar's folder)
H=$(pwd)/runtime/target/eclipse
mkdir -p "$H/configuration/.settings"
list=""
for j in "$H"/plugins/*.jar; do
	n=$(basename "$j")
	case "$n" in
		org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s="@2:start" ;;
		org.eclipse.core.runtime-*) s="@4:start" ;;
		*) s="" ;;
	esac
	list="$list${list:+,\\
  }reference:file:$n$s"
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' "$list" > "$H/configuration/config.ini"
printf 'eclipse.preferences.version=1\nskipAutoRegistration=true\n' > "$H/configuration/.settings/org.eclipse.urischeme.prefs"

if [ -z "$DISPLAY" ]; then
	n=99
	while [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
	Xvfb :$n -screen 0 1600x1000x24 -nolisten tcp > /dev/null 2>&1 &
	export DISPLAY=:$n
	echo "Xvfb on DISPLAY=:$n"
	sleep 1
fi
# the launcher ends the JVM when the workbench exits
java -Xmx2g -Dosgi.framework="file:$(ls "$H"/plugins/org.eclipse.osgi-*.jar)" -jar "$H"/plugins/org.eclipse.equinox.launcher-*.jar -install "$H" \
	-configuration "$H/configuration" -data "$WS" -consoleLog -clean &
pid=$!
for f in "$@"; do
	f=$(realpath "$f")
	for i in $(seq 60); do
		gdbus call --session --dest org.eclipse.swt.SWT --object-path /org/eclipse/swt \
			--method org.eclipse.swt.FileOpen "['$f']" > /dev/null 2>&1 && break
		sleep 1
	done
done
wait $pid
