/*
 * Returns at most the first 70 characters of a string.
 */
package app.text;

import kotlin.jvm.internal.Intrinsics;

public class Truncator extends TextBase {

  public static String truncate(String str) {
    Intrinsics.checkNotNullParameter(str, "<this>");
    int end = 70;
    int length = str.length();
    // A 40-character input keeps all 40.
    if (70 > length) {
      end = length;
    }
    return str.substring(0, end);
  }
}
