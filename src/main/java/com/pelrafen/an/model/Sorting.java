/*
 * Lists the camera sort modes and gives comparators that order names by their leading numbers
 * before falling back to text. smartCompareNames compares a leading number numerically, then
 * recurses on the rest of the text, so multi-number names sort part by part.
 */
package com.pelrafen.an.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class Sorting {

    public enum Cameras {
        ById,
        ByName,
        ByServer,
        Manual
    }

    /**
     * Anchored at the start, so only digits that open the string count.
     */
    private static final String regexpFirstNumber = "^[0-9]+";
    private static final Pattern patternFirstNumber = Pattern.compile(regexpFirstNumber);

    /**
     * Sort two strings with numbers within it (e.g. for cameras names), with fallback to string comparison
     * @param o1 first object to be compared. e.g."04 bwoken, 01 lower, 10 middle"
     * @param o2 second object to be compared
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second
     */
    public static int smartCompareNames(@NotNull String o1, @NotNull String o2) {
        //Multihead camera! 01 12 hi
        String s1 = o1;
        String s2 = o2;
        Matcher m1 = patternFirstNumber.matcher(s1);
        Matcher m2 = patternFirstNumber.matcher(s2);
        // Both names must start with digits; otherwise a case-insensitive text comparison decides.
        if (m1.find() && m2.find()) {
            String n1 = s1.substring(m1.start(),m1.end());
            String n2 = s2.substring(m2.start(),m2.end());
            // "10 middle" against "04 bwoken" compares 10 with 4 and returns positive. Digit runs
            // too long for int become MAX_VALUE, so they sort after normal numbers.
            int n = compareIntegers(toInt(n1, Integer.MAX_VALUE), toInt(n2, Integer.MAX_VALUE));
            if(n != 0)
                return n;
            else {
                String r1 = s1.substring(n1.length());
                String r2 = s2.substring(n2.length());
                if (r1.isEmpty() || r2.isEmpty() || Character.toLowerCase(r1.charAt(0)) != Character.toLowerCase(r2.charAt(0)))
                    return r1.toLowerCase().compareTo(r2.toLowerCase());
                return smartCompareNames(r1.substring(1), r2.substring(1));
            }
        }
        else
            return s1.toLowerCase().compareTo(s2.toLowerCase());
    }

    public static int compareStringsAsInts(String o1, String o2){
        // Null or non-numeric strings count as MAX_VALUE, so they sort after every number and tie
        // with each other.
        int n1 = toInt(o1, Integer.MAX_VALUE);
        int n2 = toInt(o2, Integer.MAX_VALUE);
        int result = n1 > n2 ? 1 : n1 < n2 ? -1 : 0;
        return result;
    }

    private static int toInt(String s, int defaultOnErr){
        if(s == null)
            return defaultOnErr;
        try{
            return Integer.parseInt(s);
        }catch (NumberFormatException e){
            return defaultOnErr;
        }
    }

    /**
     * Analogue to Integer.compare(left, right)
     * @param left
     * @param right
     * @return
     */
    public static int compareIntegers(int left, int right){
        return left < right ? -1 : left == right ? 0 : 1;
    }

}
