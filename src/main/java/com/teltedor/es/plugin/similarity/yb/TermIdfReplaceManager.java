/*
 * Keeps a table of term-to-float values loaded from a text file and answers lookups from it,
 * replacing the whole table on each reload. getInstance builds one shared instance on its first
 * call and runs init. init installs an empty map, loads the file once, then starts a thread that
 * sleeps the reload interval and reloads, without end. reload builds a fresh map under a static
 * lock and publishes it with a single reference set, so getValue sees either the old table or the
 * new one, never one that is half filled. A missing or unreadable file leaves the current table in
 * place.
 */
package com.teltedor.es.plugin.similarity.yb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.settings.Settings;

public class TermIdfReplaceManager {

    /**
     * Serializes reload between the first load in init and the background thread.
     */
    private static final Object lockObject = new Object();

    /**
     * Set once by getInstance; later calls return it and ignore their settings and logger.
     */
    private static TermIdfReplaceManager termIdfReplaceManager;

    private final ESLogger logger;

    /** 每一分钟刷新一次 */
    private final int reloadIntervalMillis = 60000;

    /**
     * Non-null after init; each reload swaps in a new map rather than editing the old one, so a
     * published map is never changed afterwards.
     */
    private volatile AtomicReference<Map<String, Float>> values = new AtomicReference<Map<String, Float>>();

    private Thread reloadThread;

    private AtomicBoolean initialized = new AtomicBoolean(false);

    private String termIdfReplacePath;

    private TermIdfReplaceManager(Settings settings, ESLogger logger) {
        // Uses the setting yb.termIdfReplacePath, or else termIdf.txt under a similarity folder in
        // the user's home directory.
        this.termIdfReplacePath = settings.get("yb.termIdfReplacePath", System.getProperty("user.home") + "/similarity/termIdf.txt");
        this.logger = logger;
    }

    /**
     * 尝试解析浮点数，如果解析失败，返回null。
     * @param v 浮点数字符串
     * @return 浮点数或者null
     */
    private static Float parseFloat(String v) {
        try {
            return Float.parseFloat(v);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    public static synchronized TermIdfReplaceManager getInstance(Settings settings, ESLogger logger) {
        if (termIdfReplaceManager != null) {
            return termIdfReplaceManager;
        }

        termIdfReplaceManager = new TermIdfReplaceManager(settings, logger);
        termIdfReplaceManager.init();

        return termIdfReplaceManager;
    }

    private void init() {
        // Lets only the first call go on, so the map is installed and the thread started once per
        // instance.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // Installed before the first load so that getValue never meets a null map, even when the
        // file is missing or fails to read.
        values.set(new HashMap<String, Float>());
        this.reload();

        reloadThread = new Thread() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(reloadIntervalMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    reload();
                }
            }
        };
        reloadThread.start();
    }

    private void reload() {
        synchronized (lockObject) {
            try {
                logger.warn("start reload idf replace terms...");
                File file = new File(termIdfReplacePath);
                // Returning here keeps the previous table, so deleting the file does not clear
                // values already loaded.
                if (!file.exists()) {
                    logger.warn("termIdfReplacePath: " + termIdfReplacePath + " not exist.");
                    return;
                }

                // Filled off to the side and published only after the whole file is read, so an
                // error partway through leaves the old table.
                Map<String, Float> newValues = new HashMap<String, Float>();
                BufferedReader reader = null;
                int count = 0;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("#")) { //过滤注释
                            continue;
                        }

                        //以空白字符分隔词和值
                        String[] parts = line.split("\\s+");
                        // Fields after the second are ignored, so "foo 2.5 x" maps foo to 2.5. A
                        // line with leading whitespace splits with an empty first field, so "  foo
                        // 2.5" gives term "" and value "foo", which does not parse.
                        if (parts.length < 2) { //无效行
                            continue;
                        }

                        String term = parts[0];
                        Float value = parseFloat(parts[1]);
                        if (value == null) { 
                            continue;
                        }

                        // A later line for the same term overwrites the earlier value, yet count
                        // still tallies both lines.
                        newValues.put(term, value);
                        count++;
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }

                values.set(newValues);
                logger.warn("reload idf replace terms finish. count:" + count);
            } catch (Exception e) {
                logger.error("error", e);
            }
        }
    }

    /**
     * Returns null for a term not in the table, which YbSimilarity takes as the sign to fall back
     * to the computed idf.
     */
    public Float getValue(String term) {
        return values.get().get(term);
    }
}
