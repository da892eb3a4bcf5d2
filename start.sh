#!/usr/bin/env bash
# Starts the services, then the app from its launcher under Robolectric; prints the first screen.
set -e
cd "$(dirname "$0")"
bash server/start.sh
mvn -B -q test -Dtest=MainActivityTest#startsOnTheLaunchScreen -Dsurefire.failIfNoSpecifiedTests=false
