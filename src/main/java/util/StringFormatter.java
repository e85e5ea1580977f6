package util;

public final class StringFormatter {

    public static String concat(String a, String b) {
        return a + b;
    }
}
