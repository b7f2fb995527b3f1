#!/usr/bin/env bash
# Makes target/elredex_<version>_<arch>.deb from target/elredex-desktop.jar and target/lib with the
# JDK's jpackage (the runtime goes into the package). The version is the pom's unless given:
#   packaging/make-deb.sh [version]
# The program is installed under /usr/lib/elredex and started as /usr/bin/elredex, the command
# DesktopUpdater.restart() runs. Needs fakeroot and binutils (objcopy) besides the JDK.
set -euo pipefail
cd "$(dirname "$0")/.."
version=${1:-$(sed -n 's:^  <version>\(.*\)</version>$:\1:p' pom.xml)}
arch=$(dpkg --print-architecture)

# jpackage copies its whole --input folder: only the jar and the lib/ its manifest names.
rm -rf target/deb-input target/elredex_"$version"{-1,}_"$arch".deb
mkdir target/deb-input
cp -r target/elredex-desktop.jar target/lib target/deb-input/
# The program reports the jar manifest's Implementation-Version: give it the package's version.
printf 'Implementation-Version: %s\n' "$version" > target/deb-manifest
jar --update --file target/deb-input/elredex-desktop.jar --manifest target/deb-manifest 2>/dev/null  # it warns of the replaced entry

# An --install-dir of /usr puts the launcher into /usr/bin and the rest into /usr/lib/elredex.
jpackage --type deb --name elredex --app-version "$version" \
  --input target/deb-input --main-jar elredex-desktop.jar \
  --install-dir /usr --description "IPTV and media player" --vendor ElreDex --dest target
# jpackage names it elredex_<version>-1_<arch>.deb (package release 1).
mv target/elredex_"$version"-1_"$arch".deb target/elredex_"$version"_"$arch".deb
echo "target/elredex_${version}_${arch}.deb"
