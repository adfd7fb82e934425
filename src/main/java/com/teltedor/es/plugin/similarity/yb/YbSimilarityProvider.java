package com.teltedor.es.plugin.similarity.yb;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.lucene.search.similarities.Similarity;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.assistedinject.Assisted;
import org.elasticsearch.common.logging.ESLogger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.similarity.AbstractSimilarityProvider;

public class YbSimilarityProvider extends AbstractSimilarityProvider {

    private final YbSimilarity similarity;

    private ESLogger logger;

    @Inject public YbSimilarityProvider(@Assisted String name, @Assisted Settings settings) {
        super(name);
        this.logger = Loggers.getLogger(getClass(), settings);

        // Every provider shares one manager, so only the first provider's settings choose the file
        // path. It reads the table with the plug-in's own permission, and so does the reload thread
        // that it starts, which inherits this access context.
        TermIdfReplaceManager termIdfReplaceManager = AccessController.doPrivileged(new PrivilegedAction<TermIdfReplaceManager>() {
            @Override
            public TermIdfReplaceManager run() {
                return TermIdfReplaceManager.getInstance(settings, logger);
            }
        });
        this.similarity = new YbSimilarity(this.logger, termIdfReplaceManager);
        // Defaults to true when the settings omit discount_overlaps.
        boolean discountOverlaps = settings.getAsBoolean("discount_overlaps", true);
        this.similarity.setDiscountOverlaps(discountOverlaps);

        logger.info("YbSimilarityProvider init.");
    }

    @Override
    public Similarity get() { return similarity; }
}
