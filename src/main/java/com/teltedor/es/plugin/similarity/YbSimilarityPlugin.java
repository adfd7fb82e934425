/*
 * Registers a similarity under the name returned by name(), which YbSimilarityProvider builds; the
 * plugin framework hands the SimilarityModule to onModule.
 */
package com.teltedor.es.plugin.similarity;

import com.teltedor.es.plugin.similarity.yb.YbSimilarityProvider;

import org.elasticsearch.index.similarity.SimilarityModule;
import org.elasticsearch.plugins.Plugin;

/**
 * YbSimilarityPlugin
 *
 * <p>基于ClassicSimilarity，tf结果最大为1.0，idf可按词表替换</p>
 *
 */
public class YbSimilarityPlugin extends Plugin {

    @Override
    public String name() {
        return "ybSimilarity";
    }

    @Override
    public String description() {
        return "YB-Similarity plugin";
    }

    /**
     * The key is name(), so index settings refer to this similarity as "ybSimilarity".
     */
    public void onModule(SimilarityModule module) {
        module.addSimilarity(name(), YbSimilarityProvider.class);
    }
}
