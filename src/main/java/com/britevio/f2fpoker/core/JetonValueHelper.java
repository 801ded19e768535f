package com.britevio.f2fpoker.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Chip values lie on a fixed scale; these helpers step along it, snap arbitrary amounts onto it
 * and format amounts as short text.
 */
public class JetonValueHelper {

    public enum RoundMode {
        NEAREST,
        ALWAYS_UP,
        ALWAYS_DOWN
    }

    /**
     * Valid values are these bases times a power of ten: 5, 10, 25, 50, 100, 250, 500, 1000 and so
     * on.
     */
    private static int[] baseArray = new int[] { 5, 10, 25 };


    /**
     *
     * @param value current value
     * @return next higher value
     */
    public static int getNextValue(int value) {

        // Expects a value on the scale. Dividing by 5 puts 5, 10 and 25 of one decade at the same
        // exponent, e.g. 250/5=50 gives exp 1 and base 25.
        int exp = (int) Math.log10(value / 5);
        int base = value / (int) Math.pow(10, exp);

        int newIdx = JetonValueHelper.indexOf(base, baseArray) + 1;
        // Past the last base, step to the next decade: 25 becomes 50, 250 becomes 500.
        if (newIdx == baseArray.length) {
            exp++;
            newIdx = 0;
        }

        return baseArray[newIdx] * (int) Math.pow(10, exp);
    }

    /**
     *
     * @param value current value
     * @return next lower value
     */
    public static int getPreviousValue(int value) {

        // Same split as getNextValue, e.g. 100 gives exp 1 and base 10, so the result is 50.
        int exp = (int) Math.log10(value / 5);
        int base = value / (int) Math.pow(10, exp);

        int newIdx = JetonValueHelper.indexOf(base, baseArray) - 1;
        // Before the first base, step down a decade: 50 becomes 25. For 5 the result is 0, because
        // 10^-1 truncates to 0.
        if (newIdx == -1) {
            exp--;
            newIdx = baseArray.length - 1;
        }

        return baseArray[newIdx] * (int) Math.pow(10, exp);
    }

    /**
     *
     * @param value current value
     * @param roundMode round mode (if current value is no valid value, which one to choose i.e. round up vs round down
     * @return nearest valid value
     */
    public static int getNearestValue(int value, RoundMode roundMode) {

        // Amounts below the smallest value snap to 5.
        if (value < 5)
            value = 5;

        int nextValue;
        int previousValue = 5;
        nextValue = getNextValue(previousValue);

        // Walks up from 5 until nextValue is at least value, so value lies in [previousValue,
        // nextValue].
        while (nextValue < value) {
            previousValue = nextValue;
            nextValue = getNextValue(previousValue);
        }

        int diffPrevious = value - previousValue;
        int diffNext = nextValue - value;

        int normedValue;

        switch (roundMode) {
            case ALWAYS_DOWN:
                if (nextValue == value)
                    normedValue = nextValue;
                else
                    normedValue = previousValue;
                break;
            case ALWAYS_UP:
                if (previousValue == value)
                    normedValue = previousValue;
                else
                    normedValue = nextValue;
                break;
            case NEAREST:
            default:

                // Ties go to the lower value: 75 lies 25 from both 50 and 100 and gives 50, while
                // 30 gives 25.
                if (diffPrevious <= diffNext)
                    normedValue = previousValue;
                else
                    normedValue = nextValue;
                break;
        }

        return normedValue;
    }

    /**
     * returns all valid values in the given range. If more than maxNumberOfValues would be returned only every n-th element is returned
     * so that the total number equals maxNumberOfValues
     * @param rangeMin start of range
     * @param rangeMax end of range (inclusive if a valid entry)
     * @param maxNumberOfValues max number of returned elements (if more would be matched only an equally spaced sub-set will be taken)
     *                          values <= 0 indicate no limitation
     * @return valid values in the given range
     */
    public static List<Integer> getValuesBetween(int rangeMin, int rangeMax, int maxNumberOfValues) {

        List<Integer> values = new LinkedList<Integer>();

        int curVal = getNearestValue(rangeMin, JetonValueHelper.RoundMode.ALWAYS_UP);
        int nextVal = getNearestValue(rangeMax, JetonValueHelper.RoundMode.ALWAYS_DOWN);

        // If rangeMin rounds up past rangeMax rounded down, the list is empty.
        while(curVal <= nextVal) {
            values.add(curVal);
            curVal = getNextValue(curVal);
        }

        List<Integer> result;
        if(maxNumberOfValues > 0 && values.size() > maxNumberOfValues) {
            result = new LinkedList<Integer>();

            // Sampling may skip the top value: 5..100 holds 5, 10, 25, 50, 100, and a limit of 3
            // gives step 1.67, indices 0, 2, 3, hence 5, 25, 50.
            double step = (double)values.size() / (double)maxNumberOfValues;

            for(int i=0; i<maxNumberOfValues; ++i) {
                result.add(values.get((int)Math.round(i * step)));
            }
        } else {
            result = values;
        }

        return result;
    }

    public static String provideValueText(int value, int decimalPlaces) {

        // With no decimal places, "###.##" shows up to two digits and drops trailing zeros: 2000
        // gives "2K", 1234567 gives "1.23M". A positive count forces that many digits, so 2000
        // with 1 gives "2.0K".
        String formatString = "###.";

        if(decimalPlaces > 0) {
            for(int i=0; i < decimalPlaces; ++i) {
                formatString += "0";
            }
        } else {
            formatString += "##";
        }

        NumberFormat f = new DecimalFormat(formatString);

        String text;

        // Amounts below 1000 are shown unformatted; the decimal separator in K and M text follows
        // the default locale.
        if (value < 1000)
            text = value + "";
        else if (value < 1000000)
            text = f.format(value / 1000.0) + "K";
        else
            text = f.format(value / 1000000.0) + "M";
        return text;
    }

    public static String provideValueText(int value) {

        return provideValueText(value,0);
    }

    private static int indexOf(int needle, int[] haystack) {

        int idx = -1;

        for (int i = 0; i < haystack.length; ++i) {
            if (haystack[i] == needle) {
                idx = i;
                break;
            }
        }

        return idx;
    }
}
