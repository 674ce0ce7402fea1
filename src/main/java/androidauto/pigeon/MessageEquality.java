/*
 * Helpers for channel messages: packing a Throwable into a three-element error list, building a
 * connection-failure error, and structural equality and hashing over nested arrays, lists, maps
 * and boxed numbers. deepEquals and deepHashCode recurse through containers and treat -0.0 and NaN
 * the same way, so those values both compare equal and hash alike.
 */
package androidauto.pigeon;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MessageEquality {
  public static final MessageEquality INSTANCE = new MessageEquality();

  /**
   * A ChannelException keeps its own code, message and details. Any other throwable becomes its
   * simple class name, its toString text, and one string holding its cause and stack trace.
   */
  public final List wrapError(Throwable exception) {
    if (exception instanceof ChannelException) {
      ChannelException channelException = (ChannelException) exception;
      Object[] fields = new Object[3];
      fields[0] = channelException.getCode();
      fields[1] = channelException.getMessage();
      fields[2] = channelException.getDetails();
      return Arrays.asList(fields);
    }
    String[] fields = new String[3];
    fields[0] = exception.getClass().getSimpleName();
    fields[1] = exception.toString();
    fields[2] = "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception);
    return Arrays.asList(fields);
  }

  public final ChannelException createChannelError(String channelName) {
    // The details field is an empty string, and the message quotes the name: for channel x it
    // reads Unable to establish connection on channel: 'x'.
    return new ChannelException("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "");
  }

  public final boolean deepEquals(Object a, Object b) {
    // The same reference, or both null, is equal; past this check, one null side means the values
    // are unequal.
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    // A primitive array only matches an array of the same element type; an int[] against a long[]
    // reaches equals and is unequal.
    if (a instanceof byte[] && b instanceof byte[]) {
      return Arrays.equals((byte[]) a, (byte[]) b);
    }
    if (a instanceof int[] && b instanceof int[]) {
      return Arrays.equals((int[]) a, (int[]) b);
    }
    if (a instanceof long[] && b instanceof long[]) {
      return Arrays.equals((long[]) a, (long[]) b);
    }
    // double and float arrays are compared element by element with doublesEqual and floatsEqual
    // rather than Arrays.equals, so the zero and NaN rules also apply inside arrays.
    if (a instanceof double[] && b instanceof double[]) {
      double[] arrayA = (double[]) a;
      double[] arrayB = (double[]) b;
      if (arrayA.length != arrayB.length) {
        return false;
      }
      for (int i = 0; i < arrayA.length; i++) {
        if (!doublesEqual(arrayA[i], arrayB[i])) {
          return false;
        }
      }
      return true;
    }
    if (a instanceof float[] && b instanceof float[]) {
      float[] arrayA = (float[]) a;
      float[] arrayB = (float[]) b;
      if (arrayA.length != arrayB.length) {
        return false;
      }
      for (int i = 0; i < arrayA.length; i++) {
        if (!floatsEqual(arrayA[i], arrayB[i])) {
          return false;
        }
      }
      return true;
    }
    if (a instanceof Object[] && b instanceof Object[]) {
      Object[] arrayA = (Object[]) a;
      Object[] arrayB = (Object[]) b;
      if (arrayA.length != arrayB.length) {
        return false;
      }
      for (int i = 0; i < arrayA.length; i++) {
        if (!deepEquals(arrayA[i], arrayB[i])) {
          return false;
        }
      }
      return true;
    }
    // Lists of equal size are compared in order through their iterators, so an ArrayList and a
    // LinkedList holding equal elements are equal.
    if (a instanceof List && b instanceof List) {
      List<?> listA = (List<?>) a;
      List<?> listB = (List<?>) b;
      if (listA.size() != listB.size()) {
        return false;
      }
      Iterator<?> iteratorA = listA.iterator();
      Iterator<?> iteratorB = listB.iterator();
      while (iteratorA.hasNext() && iteratorB.hasNext()) {
        if (!deepEquals(iteratorA.next(), iteratorB.next())) {
          return false;
        }
      }
      return true;
    }
    if (a instanceof Map && b instanceof Map) {
      Map<?, ?> mapA = (Map<?, ?>) a;
      Map<?, ?> mapB = (Map<?, ?>) b;
      if (mapA.size() != mapB.size()) {
        return false;
      }
      // Keys are matched with deepEquals, so array keys match by content; this costs a scan of
      // mapB for each entry.
      for (Map.Entry<?, ?> entry : mapA.entrySet()) {
        Object key = entry.getKey();
        // The first entry of mapB with an equal key must also hold an equal value.
        Iterator<? extends Map.Entry<?, ?>> iterator = mapB.entrySet().iterator();
        boolean matched = false;
        while (iterator.hasNext()) {
          Map.Entry<?, ?> other = iterator.next();
          if (deepEquals(key, other.getKey())) {
            matched = deepEquals(entry.getValue(), other.getValue());
            break;
          }
        }
        if (!matched) {
          return false;
        }
      }
      return true;
    }
    // A Double and a Float, or an Integer and a Long, reach equals and are unequal.
    if (a instanceof Double && b instanceof Double) {
      return doublesEqual(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof Float && b instanceof Float) {
      return floatsEqual(((Number) a).floatValue(), ((Number) b).floatValue());
    }
    return a.equals(b);
  }

  public final int deepHashCode(Object value) {
    if (value == null) {
      return 0;
    }
    if (value instanceof byte[]) {
      return Arrays.hashCode((byte[]) value);
    }
    if (value instanceof int[]) {
      return Arrays.hashCode((int[]) value);
    }
    if (value instanceof long[]) {
      return Arrays.hashCode((long[]) value);
    }
    // Arrays and lists fold hash * 31 + element hash starting from 1, so a list and an Object[]
    // with equal items get the same hash.
    int hash = 1;
    if (value instanceof double[]) {
      for (double d : (double[]) value) {
        hash = hash * 31 + doubleHash(d);
      }
      return hash;
    }
    if (value instanceof float[]) {
      for (float f : (float[]) value) {
        hash = hash * 31 + floatHash(f);
      }
      return hash;
    }
    if (value instanceof Object[]) {
      for (Object item : (Object[]) value) {
        hash = hash * 31 + deepHashCode(item);
      }
      return hash;
    }
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        hash = hash * 31 + deepHashCode(item);
      }
      return hash;
    }
    if (value instanceof Map) {
      // Entry hashes are summed, so entry order does not change the result, just as deepEquals
      // ignores map order.
      int mapHash = 0;
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        mapHash += deepHashCode(entry.getValue()) ^ (deepHashCode(entry.getKey()) * 31);
      }
      return mapHash;
    }
    if (value instanceof Double) {
      return doubleHash(((Number) value).doubleValue());
    }
    if (value instanceof Float) {
      return floatHash(((Number) value).floatValue());
    }
    return value.hashCode();
  }

  /** Treats 0.0 and -0.0 as equal, and NaN as equal to NaN. */
  public final boolean doublesEqual(double a, double b) {
    return (a == 0.0 ? 0.0 : a) == (b != 0.0 ? b : 0.0) || Double.isNaN(a) && Double.isNaN(b);
  }

  public final int doubleHash(double d) {
    // Folding -0.0 into 0.0, together with doubleToLongBits mapping every NaN to one bit pattern,
    // keeps this consistent with doublesEqual.
    long bits = Double.doubleToLongBits(d == 0.0 ? 0.0 : d);
    return (int) (bits ^ bits >>> 32);
  }

  /** Treats 0.0f and -0.0f as equal, and NaN as equal to NaN. */
  public final boolean floatsEqual(float a, float b) {
    return (a == 0.0F ? 0.0F : a) == (b != 0.0F ? b : 0.0F) || Float.isNaN(a) && Float.isNaN(b);
  }

  public final int floatHash(float f) {
    return Float.floatToIntBits(f == 0.0F ? 0.0F : f);
  }
}
