/*
 * The number format of the agent's locale, for reading numbers that commands print.
 */
package oracle.sysman.gcagent.common;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class LocaleDecimalFormat
{
    public DecimalFormat getFormatter()
    {
        NumberFormat format = NumberFormat.getNumberInstance();
        return (format instanceof DecimalFormat) ? (DecimalFormat) format : new DecimalFormat();
    }
}
