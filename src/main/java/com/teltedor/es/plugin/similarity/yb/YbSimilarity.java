/*
 * Scores like ClassicSimilarity, but caps each term's frequency at one match, drops field-length
 * normalization and lets the shared table override idf for listed terms.
 */
package com.teltedor.es.plugin.similarity.yb;

import com.teltedor.es.plugin.similarity.yb.interner.ClassicSimilarity;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.TermStatistics;
import org.elasticsearch.common.logging.ESLogger;

public class YbSimilarity extends ClassicSimilarity {

    private ESLogger logger;

    private TermIdfReplaceManager termIdfReplaceManager;

    public YbSimilarity(ESLogger logger, TermIdfReplaceManager termIdfReplaceManager) {
        this.logger = logger;
        this.termIdfReplaceManager = termIdfReplaceManager;
    }

    @Override
    public float tf(float freq) {
        // Caps the frequency at 1: freq 3 gives 1.0, while a fractional freq of 0.5 passes through
        // unchanged.
        if (freq > 1.0f) {
            return 1.0f;
        } else {
            return freq;
        }
    }

    @Override
    public float coord(int overlap, int maxOverlap) {
        return super.coord(overlap, maxOverlap);
    }

    @Override
    public float lengthNorm(FieldInvertState state) {
        // Only the index-time boost remains, so a 100-term field and a 2-term field with boost 1
        // both get 1.0.
        return state.getBoost();
    }

    @Override
    protected ESLogger getLogger() {
        return logger;
    }

    @Override
    public float idf(long docFreq, long numDocs, TermStatistics termStats) {
        // Decoding the term bytes as UTF-8 lets them match the keys read from the UTF-8 table
        // file.
        String term = termStats.term().utf8ToString();

        Float value = termIdfReplaceManager.getValue(term);
        // A listed value is used as is in place of super.idf: an entry "foo 0.5" gives foo an idf
        // of 0.5 whatever its document frequency.
        if (value != null) {
            return value;
        }

        return super.idf(docFreq, numDocs, termStats);
    }
}
