package com.talmerel.database.hibernate.pojos;

/**
 * Which predictions a report keeps: index 0 false positives (prediction 0), 1 real issues
 * (prediction 1), 2 results without a prediction.
 */
public class ScanFilter {

  private ScanFilter() {
  }

  public static Boolean[] createTruePredictions() {
    return new Boolean[] {true, true, true};
  }

  /**
   * Whether a result with this prediction passes the filter; a null filter keeps every result.
   */
  public static boolean acceptsPrediction(Boolean[] predictions, Integer prediction) {
    // Any nonzero prediction counts as real: 0 maps to index 0, 1 or 2 map to index 1, and null
    // maps to 2.
    int index = prediction == null ? 2 : (prediction == 0 ? 0 : 1);
    // A non-null filter needs at least three entries. A null entry rejects, just like false.
    return predictions == null || Boolean.TRUE.equals(predictions[index]);
  }
}
