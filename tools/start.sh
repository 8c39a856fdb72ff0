#!/bin/sh
# The start command (README "Start the program"). Starts the backend stand-in on 127.0.0.1
# (com.mivenex.backend.StandInBackend with stubs/backend-data.json), then runs the app from the
# manifest's launcher intent under Robolectric (src/test/java/com/mivenex/start/StartApp.java,
# through JUnitCore) and hands it standard input. Build first: mvn test, or mvn -DskipTests test-compile.
# Usage: tools/start.sh [--disagree]   (--disagree answers the privacy dialog with "disagree")
set -eu
cd "$(dirname "$0")/.."
DISAGREE=false
case "${1:-}" in
  --disagree) DISAGREE=true ;;
  "") ;;
  *) echo "usage: tools/start.sh [--disagree]" >&2; exit 2 ;;
esac
if [ ! -f target/test-classes/com/mivenex/start/StartApp.class ]; then
  echo "build first: mvn -DskipTests test-compile" >&2; exit 1
fi
if [ ! -s target/start-classpath.txt ] || [ pom.xml -nt target/start-classpath.txt ]; then
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt
fi
CP=target/test-classes:target/classes:$(cat target/start-classpath.txt)
mkdir -p target/screens
rm -f target/screens/*.png

java -cp "$CP" com.mivenex.backend.StandInBackend stubs/backend-data.json < /dev/null > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
i=0
until grep -q "stand-in backend on" target/backend.log; do
  i=$((i + 1))
  if [ $i -gt 150 ] || ! kill -0 $BACKEND 2>/dev/null; then
    echo "the backend stand-in did not start:" >&2; cat target/backend.log >&2; exit 1
  fi
  sleep 0.1
done
head -1 target/backend.log

# The app's own log and stack traces go to target/start.log; the screens go to standard output.
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr -Dstart.disagree=$DISAGREE -cp "$CP" \
  org.junit.runner.JUnitCore com.mivenex.start.StartApp 2> target/start.log
