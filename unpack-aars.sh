#!/bin/sh
# Unpacks classes.jar of every AAR in $1 into the class folder $2 (Maven puts no AAR on a class path),
# and keeps each AAR's res/ beside it for aapt.
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  mkdir -p "$dir"
  unzip -o -q "$aar" 'res/*' -d "$dir" 2>/dev/null
  unzip -o -q "$aar" classes.jar -d "$dir" 2>/dev/null || continue
  unzip -o -q "$dir/classes.jar" -d "$2" -x 'META-INF/*'
done
