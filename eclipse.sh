#!/bin/bash
# ./eclipse.sh start              builds the plug-in, assembles the Eclipse IDE runtime, starts the stand-in server and
#                                 the Eclipse IDE workbench with the plug-in installed (workspace target/workspace)
# ./eclipse.sh test [Name,...]    the same, but runs the JUnit tests (src/test/java, classes named *Test, or only the
#                                 named ones) inside the workbench; exits with their status
# Without DISPLAY, Eclipse runs under xvfb-run. Logs: the console (-consoleLog) and <workspace>/.metadata/.log.
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-start}
root=$PWD
rt=$root/runtime/target
plugins=$rt/plugins
platform=gtk.linux.$(uname -m)
jvm=()

# quiet Maven, without the colour resets Debian's Maven 3.8 prints even in batch mode
mvnq() { mvn -q -B "$@" 2>&1 | sed 's/\x1b\[0m//g'; }

# The Eclipse runtime (recipe: ../shared/eclipse-runtime.md), redone only when a pom or the machine changed:
# runtime/pom.xml plus the Eclipse bundles the plug-in compiles against (provided dependencies of pom.xml,
# so an Eclipse bundle added there, e.g. org.eclipse.compare, joins the runtime).
assemble_runtime() {
	local stamp
	stamp=$( { cat runtime/pom.xml; sed '/<build>/,$d' pom.xml; echo "$platform"; } | md5sum)
	[ "$(cat "$rt/stamp" 2>/dev/null)" = "$stamp" ] && return
	echo "Assembling the Eclipse runtime in $rt"
	rm -rf "$rt"
	mvnq -f runtime/pom.xml package -Dosgi.platform=$platform
	mvnq dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory="$plugins" -Dosgi.platform=$platform
	wrap batik-css org.apache.batik.css 1.17.0
	wrap batik-util org.apache.batik.util 1.17.0
	wrap batik-i18n org.apache.batik.i18n 1.17.0
	wrap batik-constants org.apache.batik.constants 1.17.0
	wrap batik-shared-resources org.apache.batik.shared.resources 1.17.0
	wrap xmlgraphics-commons org.apache.xmlgraphics 2.9.0
	wrap commons-logging org.apache.commons.logging 1.0.4
	wrap xml-apis-ext org.w3c.css.sac 1.3.0
	wrap commons-jxpath org.apache.commons.jxpath 1.3.0
	echo "$stamp" > "$rt/stamp"
}

# wrap JAR-NAME SYMBOLIC-NAME VERSION: makes a bundle of a jar that is none (or one with mandatory imports it can't have)
wrap() {
	local jar
	jar=$(ls "$plugins/$1"-[0-9]*.jar)
	printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' $2 $3 $3 > "$rt/wrap.bnd"
	java -jar "$rt/tools/biz.aQute.bnd.jar" wrap -p "$rt/wrap.bnd" -o "$plugins/$2-$3.jar" "$jar"
	rm "$jar"
}

# config DIR APPLICATION [BUNDLE...]: writes DIR/config.ini installing the runtime's bundles and the given ones
config() {
	local dir=$1 app=$2 list=() jar
	shift 2
	for jar in "$plugins"/*.jar "$@"; do
		case $(basename "$jar") in
			org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) ;;
			org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) list+=("reference:file:$jar@2:start") ;;
			org.eclipse.core.runtime-*) list+=("reference:file:$jar@start") ;;
			*) list+=("reference:file:$jar") ;;
		esac
	done
	mkdir -p "$dir"
	{
		echo "osgi.bundles=$(IFS=,; echo "${list[*]}")"
		echo "osgi.bundles.defaultStartLevel=4"
		echo "osgi.configuration.cascaded=false"
		echo "eclipse.application=$app"
	} > "$dir/config.ini"
}

# The stand-in server (stubs/) on a free local port, for start on $STUB_PORT (default 9080) so that connections saved
# in one start work in the next; its port goes to Eclipse as -Dendevor.stub.port
start_stub() {
	mvnq -f stubs/pom.xml package
	local port log=target/stub-server.log i
	port=${STUB_PORT:-9080}
	[ $mode = start ] || port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
	java -jar stubs/target/stub-server.jar "$port" > $log 2>&1 &
	stub_pid=$!
	trap 'kill $stub_pid 2>/dev/null || true' EXIT
	trap 'exit 1' INT TERM HUP PIPE
	for i in $(seq 150); do
		grep -q "listening on $port" $log && break
		kill -0 $stub_pid 2>/dev/null || break
		sleep 0.2
	done
	if ! grep -q "listening on $port" $log; then
		cat $log
		echo "the stand-in server did not start"
		exit 1
	fi
	echo "Stand-in server listening on port $port (log: $log)"
	jvm+=(-Dendevor.stub.port=$port)
}

# eclipse CONFIG-DIR WORKSPACE (absolute paths: Equinox reads relative ones against its install area)
eclipse() {
	local cmd=(java "${jvm[@]}" -Dosgi.framework=file:$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar)
		-cp "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar):$rt/tools/junit.jar:$rt/tools/hamcrest-core.jar"
		org.eclipse.equinox.launcher.Main -configuration "$1" -data "$2" -consoleLog -nosplash -clean)
	[ -n "${DISPLAY:-}" ] || cmd=(xvfb-run -a -s "-screen 0 1280x1024x24" "${cmd[@]}")
	"${cmd[@]}"
}

case $mode in
start|test) ;;
*) echo "usage: $0 start | test [TestClass,...]"; exit 2 ;;
esac
echo "Building the plug-in"
mvnq package
bundle=$root/target/com.ca.endevor-1.0.0.jar
assemble_runtime
mkdir -p target
start_stub
if [ $mode = start ]; then
	config "$root/target/eclipse/start" org.eclipse.ui.ide.workbench "$bundle"
	eclipse "$root/target/eclipse/start" "$root/target/workspace"
else
	# JUnit is on the launcher's class path; boot delegation lets the bundles see it
	config "$root/target/eclipse/test" com.ca.endevor.tests "$bundle" "$root/target/com.ca.endevor-1.0.0-tests.jar"
	printf '%s\n' "osgi.parentClassloader=app" "org.osgi.framework.bootdelegation=org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*" >> target/eclipse/test/config.ini
	rm -rf target/test-workspace
	jvm+=(-Dtest=${2:-})
	eclipse "$root/target/eclipse/test" "$root/target/test-workspace"
fi
