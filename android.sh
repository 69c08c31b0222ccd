# Unzips the jars and AARs into classes, with an R class per AAR from its R.txt.
mkdir -p r
for f in lib/*.jar; do unzip -qo $f -d classes; done
for f in lib/*.aar; do
  rm -rf x && unzip -qo $f -d x && i=$((i + 1))
  unzip -qo x/classes.jar -d classes 2>/dev/null
  [ -s x/R.txt ] && p=$(grep -o 'package="[^"]*' x/AndroidManifest.xml | cut -c10-) &&
    awk -v p=$p -v i=$i 'NR == 1 { printf "package %s; class R {", p }
    $2 != t { if (t) printf "}"; printf " public static class %s {", t = $2 }
    { sub(/0x0$/, sprintf("0x%x", 2139095040 + i * 65536 + NR)); sub(/ [^ ]+ /, " "); sub(/ [^ ]+/, "& =")
      printf " public static %s;", $0 } END { print "} }" }' x/R.txt >r/$p.java
done
javac -d classes r/*.java
