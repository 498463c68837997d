#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse 3.2.1 IDE with it on the workspace folder given.
# Needs a display (DISPLAY, e.g. Xvfb) and x86_64: SWT 3.3 has no build for Arm.
set -e
[ -n "$1" ] || { echo "usage: $0 WORKSPACE" >&2; exit 2; }
workspace=$(realpath -m "$1")
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
conf=$PWD/target/eclipse
mkdir -p "$conf"
osgi=$(tr ':' '\n' < target/classpath.txt | grep /org/eclipse/osgi/)
unzip -o -q "$osgi" JavaSE-1.6.profile -d "$conf"
# equinox.common, update.configurator and core.runtime start at launch; the others when used.
{ printf 'osgi.bundles='
  echo "$(cat target/classpath.txt):$PWD/target/escjava-1.0.0.jar" | tr ':' '\n' | grep -v /org/eclipse/osgi/ \
    | sed -e 's|^|reference:file:|' -e 's|/equinox/common/.*|&@2:start|' \
      -e 's|/update/configurator/.*|&@3:start|' -e 's|/core/runtime/3.*|&@start|' | paste -sd,
  echo 'osgi.bundles.defaultStartLevel=4'
  echo 'eclipse.application=org.eclipse.ui.ide.workbench'
} > "$conf/config.ini"
# GTK's lpr print backend only: with the file or CUPS one, opening the text editor can hang
# while GTK lists printers.
echo 'gtk-print-backends = "lpr"' > "$conf/gtkrc"
GTK2_RC_FILES="$conf/gtkrc" exec java -Dosgi.java.profile="file:$conf/JavaSE-1.6.profile" -jar "$osgi" -configuration "$conf" \
  -data "$workspace" -clean -ws gtk -os linux -arch x86_64
