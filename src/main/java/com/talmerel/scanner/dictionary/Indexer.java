/*
 * Holds a lower-cased word set, which createIndex fills from a dictionary file, and answers
 * case-insensitive lookups against it. Until createIndex runs, isWord finds no word.
 */
package com.talmerel.scanner.dictionary;

import com.talmerel.database.hibernate.util.HibernateFactory;
import com.talmerel.scanner.util.GyzrLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The dictionary that embedded strings are filtered against: the word list in the dictionary
 * files directory's data/dict, or the bundled one when no directory is set.
 */
public class Indexer {

  private static final String DICTIONARY = "data/dict/talmerel-dictionary";

  /**
   * Replaced as a whole rather than changed in place, and read by isWord without locking.
   */
  private static Set<String> s_words = new HashSet<String>();

  private Indexer() {
  }

  public static synchronized void createIndex() {
    String dir = HibernateFactory.getDataDictionaryFilesDir();
    Set<String> words = new HashSet<String>();
    // A missing bundled resource surfaces as a RuntimeException, caught below like a read failure.
    try (InputStream in = dir != null ? new FileInputStream(dir + "/" + DICTIONARY)
        : Indexer.class.getResourceAsStream("/" + DICTIONARY);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.trim().isEmpty()) {
          words.add(line.trim().toLowerCase());
        }
      }
    } catch (IOException | RuntimeException e) {
      GyzrLogger.getLogger(Indexer.class).error("Cannot read the dictionary", e);
    }
    // After a failure, the words read so far, possibly none, replace the previous set.
    s_words = words;
  }

  public static boolean isWord(String word) {
    // Lower-cases the query to match the stored form.
    return s_words.contains(word.toLowerCase());
  }
}
