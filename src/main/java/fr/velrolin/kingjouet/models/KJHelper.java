/*
 * Formatting helpers shared through a singleton: euro amounts, French-locale dates, and image
 * paths given density and size suffixes. The currency formatter is built once in the constructor
 * and reused on every call, while a new date formatter is created on each call. tailorImagePath
 * decides its suffix from isRetinaDevice and isTabletDevice, which both read the application
 * context's resources.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KJHelper {
    private static KJHelper sInstance;
    private Context mApplicationContext;
    private DecimalFormat mCurrencyFormat;

    /**
     * helper singleton
     * @param pContext context
     * @return helper instance
     */
    public static KJHelper getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new KJHelper(pContext);
        }

        return sInstance;
    }

    /**
     * constructor
     * @param pContext context
     */
    public KJHelper(Context pContext) {
        mApplicationContext = pContext.getApplicationContext();
        // NumberFormat.getInstance is cast to DecimalFormat so the fraction digits and symbols can
        // be set. Pinning both the minimum and maximum to 2 always gives two decimals.
        mCurrencyFormat = (DecimalFormat) NumberFormat.getInstance(Locale.FRANCE);
        mCurrencyFormat.setMinimumFractionDigits(2);
        mCurrencyFormat.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = mCurrencyFormat.getDecimalFormatSymbols();
        // Replaces the locale's grouping character with '.', while the French decimal separator
        // stays ','. For example, 1234.5 formats as "1.234,50".
        symbols.setGroupingSeparator('.');
        mCurrencyFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * convert float to a readable currency
     *
     * @param pFloat float number
     * @return currency string
     */
    public String numberToCurrency(float pFloat) {
        // Appends a space and the euro sign. For example, 1234.5f gives "1.234,50 €".
        String currencyString = mCurrencyFormat.format(pFloat);
        return String.format("%s \u20ac", currencyString);
    }

    /**
     * convert date to a simple date format with only number for day / month / year
     * @param pDate date
     * @return represent date
     */
    public String dateAsNumbers(Date pDate) {
        // The day is not zero-padded, the month is, and the year has two digits. For example, day
        // 5 of month 3 gives "5/03/" followed by the two-digit year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d/MM/yy", Locale.FRANCE);
        return simpleDateFormat.format(pDate);
    }

    /**
     * return a date from a string with format
     *
     * @param pFormat format
     * @param pString string
     *
     * @return date
     * @throws ParseException parse exception
     */
    public Date stringWithFormatToDate(String pFormat, String pString) throws ParseException {
        // Uses the French locale, so month and day names in pFormat are parsed as French words.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pFormat, Locale.FRANCE);
        return dateFormat.parse(pString);
    }

    public String tailorImagePath(String imagePath) {
        return tailorImagePath(imagePath, true);
    }

    /**
     * Returns null for a null or empty path. Otherwise it inserts a suffix before the last dot. On
     * a dense tablet with useIpad, "img/a.png" becomes "img/a%402x~ipad.png". On a dense phone it
     * becomes "img/a%402x.png". On a non-dense tablet with useIpad it becomes "img/a~ipad.png".
     * Every other case returns the path unchanged.
     */
    public String tailorImagePath(String imagePath, boolean useIpad) {
        if (imagePath == null || imagePath.length() <= 0) {
            return null;
        }

        String suffixe = null;

        if (isRetinaDevice() || isTabletDevice()) {
            if (isRetinaDevice()) {
                if (useIpad && isTabletDevice()) {
                    suffixe = "%402x~ipad";
                } else {
                    suffixe = "%402x";
                }
            } else {
                if (useIpad && isTabletDevice()) {
                    suffixe = "~ipad";
                }
            }
            if (suffixe != null) {
                // A path with no dot, or whose only dot is the first character, keeps no suffix
                // and is returned as is.
                int dot = imagePath.lastIndexOf(".");
                if (dot > 0) {
                    return imagePath.substring(0, dot) + suffixe + imagePath.substring(dot);
                }
            }
        }

        return imagePath;
    }

    /**
     * True for the large and xlarge screen-size classes of the layout configuration.
     */
    boolean isTabletDevice() {
        return ((mApplicationContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * True when density is above 1, that is, above the mdpi baseline.
     */
    boolean isRetinaDevice() {
        DisplayMetrics metrics = mApplicationContext.getResources().getDisplayMetrics();

        return metrics.density > 1;
    }
}
