package com.teltedor.es.plugin.similarity.yb.interner;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.TermStatistics;
import org.elasticsearch.common.logging.ESLogger;

/**
 * Lucene's ClassicSimilarity whose idf also sees the term, so that a subclass can choose the idf
 * per term. Scoring and explain both reach idf only through the two idfExplain methods.
 */
public abstract class ClassicSimilarity extends org.apache.lucene.search.similarities.ClassicSimilarity {

    protected abstract ESLogger getLogger();

    /**
     * The classic idf, <code>1 + log(numDocs / (docFreq + 1))</code>.
     */
    public float idf(long docFreq, long numDocs, TermStatistics termStats) {
        return idf(docFreq, numDocs);
    }

    @Override
    public Explanation idfExplain(CollectionStatistics collectionStats, TermStatistics termStats) {
        long df = termStats.docFreq();
        long max = collectionStats.maxDoc();
        return Explanation.match(idf(df, max, termStats), "idf(docFreq=" + df + ", maxDocs=" + max + ")");
    }

    @Override
    public Explanation idfExplain(CollectionStatistics collectionStats, TermStatistics[] termStats) {
        float idf = 0.0f;
        List<Explanation> subs = new ArrayList<Explanation>();
        for (TermStatistics stat : termStats) {
            Explanation sub = idfExplain(collectionStats, stat);
            subs.add(sub);
            idf += sub.getValue();
        }
        return Explanation.match(idf, "idf(), sum of:", subs);
    }
}
