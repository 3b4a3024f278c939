/*
 * Size conversions of the storage collections. Sizes in tool output are plain numbers or numbers
 * with a binary unit suffix (K, M, G, T, P, upper or lower case, as in "12.5K").
 */
package oracle.sysman.si.core.os.storage.common.utils;

public final class StorageConversionUtils
{
    private static final String UNITS = "KMGTP";

    private StorageConversionUtils()
    {
    }

    public static double convertKBToBytes(double kiloBytes)
    {
        return kiloBytes * 1024;
    }

    /** The size in bytes, rounded down; null for null or text that is not a size. */
    public static Long readableSizeToBytes(String size)
    {
        if (size == null || size.trim().isEmpty()) {
            return null;
        }
        String text = size.trim();
        double factor = 1;
        int unit = UNITS.indexOf(Character.toUpperCase(text.charAt(text.length() - 1)));
        if (unit >= 0) {
            factor = Math.pow(1024, unit + 1);
            text = text.substring(0, text.length() - 1);
        }
        try {
            return (long) (Double.parseDouble(text) * factor);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
