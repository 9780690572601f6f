#!/usr/bin/env bash
# Rebuilds the classroom assets from their sources: src/main/assets/android.zip (the web container
# stand-in, stubs/webcontainer) and src/main/assets/sdkBlurbsDefaultData (stubs/blurbs). Run from the project root.
set -euo pipefail
rm -f src/main/assets/android.zip
(cd stubs/webcontainer && zip -X -q -r ../../src/main/assets/android.zip index.html lang)
java tools/classroom-assets/MakeBlurbs.java
