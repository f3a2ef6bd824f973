#!/usr/bin/env bash
# Starts the framework in the foreground after `mvn -B package`.
# The framework folder is the one SecureToolkitFramework.GetFrameworkPath() names on a kernel of 6 or more;
# java runs from inside it, so a kernel below 6 (no WINDIR: the working directory) names the same folder.
set -e
ROOT=$(cd "$(dirname "$0")" && pwd)
DIR="$HOME/AppData/LocalLow/S3ISTFramework"
mkdir -p "$DIR"
for f in S3ISTFramework.ini S3ISTFramework.ver; do
	[ -f "$DIR/$f" ] || cp "$ROOT/conf/$f" "$DIR/$f"
done
if [ ! -f "$DIR/S3ISTFramework.jks" ]; then
	keytool -genkeypair -keystore "$DIR/S3ISTFramework.jks" -storetype JKS -alias S3ISTFramework \
		-storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD -dname CN=localhost \
		-keyalg RSA -keysize 2048 -validity 3650
fi
cd "$DIR"
exec java -jar "$ROOT/target/STFramework-1.0.0.1.jar"
