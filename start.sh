#!/usr/bin/env bash
# Builds the plug-in zip if needed, unpacks Elasticsearch 2.4.6 under target/, installs the zip
# there and starts Elasticsearch on 127.0.0.1:9200. Extra arguments go to bin/elasticsearch.
set -e
cd "$(dirname "$0")"
zip=target/yb-similarity-1.0.0.zip
es=target/elasticsearch-2.4.6
[ -f $zip ] || mvn -q package -DskipTests
[ -d $es ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:2.4.6:zip -DoutputDirectory=target
$es/bin/plugin remove ybSimilarity >/dev/null 2>&1 || true
$es/bin/plugin install -b file:$PWD/$zip
ES_GC_OPTS=-XX:+UseG1GC exec $es/bin/elasticsearch -Des.network.host=127.0.0.1 -Des.insecure.allow.root=true "$@"
