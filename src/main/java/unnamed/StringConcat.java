/*
 * Static helpers append an int or long to a string through a StringBuilder; concatLongWithSuffix
 * returns the builder so callers can keep appending.
 */
package unnamed;

public abstract class StringConcat {

    public static String concatInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static StringBuilder concatLongWithSuffix(String str, long j, String str2) {
        return new StringBuilder(str).append(j).append(str2);
    }

    public static String concatLong(String str, long j) {
        return new StringBuilder(str).append(j).toString();
    }
}
