package com.norlaria.niagarasparkplugb.util;

import com.tridium.util.ContextThread;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tags;

/**
 * Static helpers for point type checks, BQL queries, tag lookup and name escaping. The class is
 * never instantiated.
 */
public class SparkplugBUtils
{

    /**
     * Constant for the corresponding property name to manual trigger Rebirth.
     */
    public static final String REBIRTH_PROPERTY_NAME = "Node Control/Rebirth";

    /**
     * Constant for the corresponding property name to issue a device to reboot.
     */
    public static final String REBOOT_PROPERTY_NAME = "Node Control/Reboot";

    /**
     * Constant for the corresponding property name for the next death certificate
     * and create a new session.
     */
    public static final String BDSEQ_PROPERTY_NAME = "bdSeq";

    public static final String UNIT_NAME = "unitName";
    public static final String UNIT_SYMBOL = "unitSymbol";
    public static final String ENUM_ORDINAL = "enumOrdinal";
    public static final String ENUM_NAME = "enumName";
    public static final String ENUM = "enumRange";
    public static final String TAGS = "meta";
    public static final String POINT_TYPE = "pointtype";
    public static final String ACTIVE_LEVEL = "currentPriority";
    public static final String ENUM_POINT = "enumerated";
    public static final String NUMERIC_POINT = "numeric";
    public static final String BOOLEAN_POINT = "boolean";
    public static final String STRING_POINT = "string";


    private SparkplugBUtils()
    {

    }


    /**
     * To check for given control point is a boolean or not
     *
     * @param controlPoint {@link BControlPoint}
     * @return True, when the given point is {@link BBooleanPoint} otherwise false
     */
    public static boolean isBoolean(final BControlPoint controlPoint)
    {
        // The kind of point is decided by the runtime class of its out status value, not by the
        // point's own class.
        return controlPoint.getOutStatusValue() instanceof BStatusBoolean;
    }

    /**
     * To check for given control point is a numeric type or not
     *
     * @param controlPoint {@link BControlPoint}
     * @return True, when the given point is {@link BNumericPoint} otherwise false
     */
    public static boolean isNumeric(final BControlPoint controlPoint)
    {
        return controlPoint.getOutStatusValue() instanceof BStatusNumeric;
    }

    /**
     * To check for given control point is a string type or not
     *
     * @param controlPoint {@link BControlPoint}
     * @return True, when the given point is {@link BStringPoint} otherwise false
     */
    public static boolean isString(final BControlPoint controlPoint)
    {
        return controlPoint.getOutStatusValue() instanceof BStatusString;
    }

    /**
     * To check for given control point is a Enum type or not
     *
     * @param controlPoint {@link BControlPoint}
     * @return True, when the given point is {@link BEnumPoint} otherwise false
     */
    public static boolean isEnum(final BControlPoint controlPoint)
    {
        return controlPoint.getOutStatusValue() instanceof BStatusEnum;
    }

    /**
     * To check for given control point is a Writable point or not
     *
     * @param controlPoint {@link BControlPoint}
     * @return True, when the given point is writable point otherwise false
     */
    public static boolean isWritablePoint(final BControlPoint controlPoint)
    {
        // Looks for BIWritablePoint in the interface list reported by the point's Type.
        Type[] interfacesType = controlPoint.getType().getInterfaces();
        return contains(interfacesType,BIWritablePoint.TYPE);
    }

    /**
     * Matches by identity first, then by equals. A null v matches only a null element.
     */
    public static <T> boolean contains(final T[] array, final T v)
    {
        for (final T e : array)
            if (e == v || v != null && v.equals(e))
                return true;

        return false;
    }

    /**
     * Resolves the BQL ord against base and collects every row. Any failure is logged and returns
     * an empty list, so an error looks the same as no rows.
     */
    public static <T extends BIObject> List<T> parseObject(final String bql, final BObject base)
    {
        try
        {
            List<T> result = new ArrayList<>();

            final BITable<T> table = (BITable<T>) BOrd.make(bql).get(base);
            final TableCursor<T> cursor = table.cursor();
            while (cursor.next())
            {
                result.add(cursor.get());
            }
            return result;

        } catch (final Exception ex)
        {
            log.warning("SparkplugBUtils.parseObject exception " + ex.getMessage());
        }
        // Collections.emptyList is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    public static void refresh()
    {
        try
        {
            final BSparkplugBNotification notify = new BSparkplugBNotification();
            notify.add(BSparkplugBNotification.strNotifyType, BString.make(BSparkplugBNotification.refreshNotif));
            // Passes true only when the calling thread is not a ContextThread. Any exception is
            // logged, not thrown.
            notify.raise(!(Thread.currentThread() instanceof ContextThread));
        } catch (final Exception e)
        {
            log.warning("Not possible to raise a notification: " + e.getMessage());
        }
    }
    private static final Logger log = Logger.getLogger("emalyticsSparkplugB.util");

    /**
     * Returns null for a null component. Without the tag, the component name is returned instead.
     * A tag value that is not a BString makes the cast throw ClassCastException.
     */
    public static BString getTagValue(final BComponent component, final Id tagId)
    {
        if (component == null)
        {
            return null;
        }
        final Tags tags = component.tags();

        BString value = BString.make(component.getName());
        if (tags.contains(tagId))
        {
            final Optional<BIDataValue> opt = tags.get(tagId);
            if (opt.isPresent())
            {
                value = (BString) opt.get();
            }
        }
        return value;
    }


    /**
     * Returns "" for null or empty input.
     */
    public static String toNiagaraSyntax(String inputString)
    {
        if (inputString == null || inputString.isEmpty())
        {
            return "";
        }

        char[] toManipulateChar = inputString.toCharArray();

        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < toManipulateChar.length; i++)
        {
            char currentChar = toManipulateChar[i];

            // Letters, '_' and non-leading digits are kept. Every other char becomes '$' plus its
            // code as two lowercase hex digits, or '$u' plus four above 0xff, as toNormalSyntax
            // reads them: "a-b" becomes "a$2db", and a leading '1' becomes "$31".
            if ((currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= 'a' && currentChar <= 'z') || (currentChar >= '0' && currentChar <= '9' && i != 0) || currentChar == '_')
            {
                buffer.append(currentChar);
            } else
            {
                buffer.append(currentChar > 0xff ? "$u" : "$");
                buffer.append(String.format(currentChar > 0xff ? "%04x" : "%02x", (int) currentChar));
            }
        }
        return buffer.toString();
    }

    public static String toNormalSyntax(String inputString)
    {
        if (inputString == null || inputString.isEmpty())
        {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        for (int index = 0; index < inputString.length(); index++)
        {
            // Each '$' must be followed by two hex digits or by 'u' and four hex digits. Fewer
            // characters make charAt/substring throw StringIndexOutOfBoundsException.
            if (inputString.charAt(index) == '$')
            {
                // "$u00e9" reads "00e9" as hex, appends that single char, and skips the 'u' and
                // four digits. Hex digits never include 'u', so the two forms cannot be confused.
                if (inputString.charAt(index + 1) == 'u')
                {
                    String numberStr = inputString.substring(index + 2, index + 6);
                    char c = (char) new BigInteger(numberStr, 16).intValue();
                    buffer.append(Character.toString(c));
                    index = index + 5;
                } else
                {
                    // "$2d" becomes '-'. A non-hex pair throws NumberFormatException.
                    String subString = inputString.substring(index + 1, index + 3);
                    int decimal = Integer.parseInt(subString, 16);
                    buffer.append((char) decimal);
                    index = index + 2;
                }

            } else
            {
                buffer.append(inputString.charAt(index));
            }
        }
        return buffer.toString();
    }
}
