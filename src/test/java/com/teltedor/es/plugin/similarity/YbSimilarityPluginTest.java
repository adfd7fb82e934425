/*
 * Starts an in-process Elasticsearch node with the plug-in, writes a term idf table into a
 * temporary home directory, and creates a one-shard index whose body field uses the plug-in's
 * similarity with that table. It then indexes four documents. The tests check search scores, how
 * table lines parse, and that a reload picks up a rewritten table but keeps the loaded values once
 * the file is deleted.
 */
package com.teltedor.es.plugin.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import com.teltedor.es.plugin.similarity.yb.TermIdfReplaceManager;

import org.elasticsearch.Version;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in in an in-process Elasticsearch node. The table manager is a process-wide
 * singleton, so every test here shares the table that the index's similarity settings name.
 */
public class YbSimilarityPluginTest {

    /**
     * One term and idf per line; the tests expect "#zeta", "lonely" and "beta" to get no value,
     * "delta" to keep 3.0 despite extra fields, and the later "epsilon" line to win.
     */
    private static final String TABLE = "#zeta 9.0\nlonely\nalpha 2.5\nbeta notafloat\n"
            + "delta 3.0 extra fields\nepsilon 1.0\nepsilon 4.0\n";

    /**
     * Kept so the reload test can rewrite and delete the same file the index settings name.
     */
    private static Path table;

    private static Node node;

    private static Client client;

    @BeforeClass
    public static void startNode() throws Exception {
        Path home = Files.createTempDirectory("yb-es");
        table = home.resolve("termIdf.txt");
        Files.write(table, TABLE.getBytes(StandardCharsets.UTF_8));

        Settings settings = Settings.settingsBuilder().put("path.home", home.toString())
                .put("node.local", true).put("http.enabled", false).build();
        node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT,
                Collections.<Class<? extends Plugin>>singletonList(YbSimilarityPlugin.class)) {
        }.start();
        client = node.client();

        // A similarity named yb of type ybSimilarity gets the table path, and the mapping gives it
        // to body; one shard makes maxDocs and docFreq cover all four documents, as the gamma
        // score needs.
        client.admin().indices().prepareCreate("test")
                .setSettings(Settings.settingsBuilder().put("index.number_of_shards", 1)
                        .put("index.number_of_replicas", 0)
                        .put("index.similarity.yb.type", "ybSimilarity")
                        .put("index.similarity.yb.yb.termIdfReplacePath", table.toString()))
                .addMapping("doc", "body", "type=string,similarity=yb").get();
        // Alpha occurs once, three times and once among eight words; gamma occurs only in the
        // third body.
        String[] bodies = {"alpha", "alpha alpha alpha", "alpha beta gamma delta epsilon zeta eta theta", "beta"};
        for (int i = 0; i < bodies.length; i++) {
            client.prepareIndex("test", "doc", String.valueOf(i)).setSource("body", bodies[i]).get();
        }
        // Without the refresh, searches could miss the new documents.
        client.admin().indices().prepareRefresh("test").get();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    private static SearchHits search(String text) {
        return client.prepareSearch("test").setQuery(QueryBuilders.matchQuery("body", text)).get().getHits();
    }

    @Test
    public void scoresTableIdfWithCappedTfAndNoLengthNorm() {
        SearchHits hits = search("alpha");
        assertEquals(3, hits.getTotalHits());
        for (SearchHit hit : hits) {
            // Every hit scores exactly the table idf, so term counts of 1 or 3 and lengths of 1, 3
            // or 8 words must not change it.
            assertEquals(2.5f, hit.getScore(), 1e-5f);
        }

        // gamma is not in the table: classic idf with maxDocs 4 and docFreq 1.
        hits = search("gamma");
        assertEquals(1, hits.getTotalHits());
        // docFreq 1 plus one is 2, so the expected score is 1 + ln(4 / 2), about 1.693.
        assertEquals(1 + Math.log(4 / 2.0), hits.getAt(0).getScore(), 1e-5f);
    }

    @Test
    public void tableSkipsBadLinesAndLastDuplicateWins() {
        // Empty settings and a null second argument still reach the table loaded for the index,
        // since the manager is one shared instance.
        TermIdfReplaceManager manager = TermIdfReplaceManager.getInstance(Settings.EMPTY, null);
        assertEquals(2.5f, manager.getValue("alpha"), 0f);
        assertNull(manager.getValue("#zeta"));
        assertNull(manager.getValue("lonely"));
        assertNull(manager.getValue("beta"));
        assertEquals(3.0f, manager.getValue("delta"), 0f);
        assertEquals(4.0f, manager.getValue("epsilon"), 0f);
    }

    @Test
    public void reloadPicksUpChangeAndKeepsTableWhenFileRemoved() throws Exception {
        TermIdfReplaceManager manager = TermIdfReplaceManager.getInstance(Settings.EMPTY, null);
        Files.write(table, (TABLE + "omega 7.5\n").getBytes(StandardCharsets.UTF_8));
        // Reloads come on a timer, so this polls every 200 ms for up to 75 seconds.
        long deadline = System.currentTimeMillis() + 75000;
        while (manager.getValue("omega") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(7.5f, manager.getValue("omega"), 0f);

        // The next reload comes a minute after the one just seen, and finds no file.
        Files.delete(table);
        // Waiting past the one-minute gap makes at least one reload run while the file is missing.
        Thread.sleep(62000);
        assertEquals(7.5f, manager.getValue("omega"), 0f);
        assertEquals(2.5f, manager.getValue("alpha"), 0f);
    }
}
