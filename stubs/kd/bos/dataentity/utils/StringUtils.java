// Stand-in for the host platform's string utilities (null-safe).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return isEmpty(str) ? defaultStr : str;
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    public static String substring(String str, int start) {
        return str == null ? null : str.substring(start);
    }

    public static String substring(String str, int start, int end) {
        return str == null ? null : str.substring(start, end);
    }
}
