package com.mathworks.search.lucene;

import org.apache.lucene.util.Version;

/**
 * The Lucene version this library is written for, handed to every Lucene class that asks for one.
 */
public final class LuceneVersion {

   public static final Version CURRENT_VERSION = Version.LUCENE_4_10_4;

   private LuceneVersion() {
   }
}
