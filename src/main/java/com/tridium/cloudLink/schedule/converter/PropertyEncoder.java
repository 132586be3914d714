package com.tridium.cloudLink.schedule.converter;

import biweekly.ICalDataType;
import biweekly.component.ICalComponent;
import biweekly.property.RawProperty;
import biweekly.util.Duration;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.schedule.plugin.IntervalProperty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * Helpers to encode in iCal (as custom properties) and decode niagara object of type BIBoolean, BInteger, BFloat,
 * BDouble, BEnum, BRelTime, BString (and default to this last one)
 */
@SuppressWarnings("UnusedReturnValue") // Return values of setExperimentalProperty are intentionally ignored
public class PropertyEncoder{

    ////////////////////////////////////////////////////////////////
    // Encoding
    ////////////////////////////////////////////////////////////////

    /**
     * Encode a niagara object to a custom property and add it to the calendar component
     *
     * @param name      The property name
     * @param value     The value to encode
     * @param component The iCal component to add the new property
     * @throws IOException when an encoding attempt failed
     */
    public static void encode(String name, BValue value, ICalComponent component)
            throws IOException{
        // BIBoolean is tested first, so a value that also fits a later branch is written as
        // BOOLEAN, using its string form.
        if (value instanceof BIBoolean){
            component.setExperimentalProperty(name,
                                              ICalDataType.BOOLEAN,
                                              value.toString());
        }else if (value instanceof BInteger){
            // Written without TYPESPEC. decode reads an INTEGER without TYPESPEC as BInteger and
            // one with TYPESPEC as an enum, so this branch must stay parameterless.
            component.setExperimentalProperty(name, ICalDataType.INTEGER, ((BInteger) value).encodeToString());
        }else if ((value instanceof BFloat) || (value instanceof BDouble)){
            RawProperty prop = component.setExperimentalProperty(name,
                                                                 ICalDataType.FLOAT,
                                                                 ((BNumber) value).encodeToString());
            // TYPESPEC lets decode tell BFloat from BDouble. Any other type spec, including a
            // missing one, decodes as BDouble.
            prop.addParameter("TYPESPEC", value.getType().getTypeSpec().encodeToString());
        }else if (value instanceof BEnum){
            BTypeSpec spec = value.getType().getTypeSpec();
            BEnum enumValue = (BEnum) value;
            // Stored as the bare ordinal. TYPESPEC makes decode treat it as an enum, and
            // ENUM-RANGE carries the tags needed to rebuild a BDynamicEnum.
            RawProperty prop = component.setExperimentalProperty(name,
                                                                 ICalDataType.INTEGER,
                                                                 String.valueOf(enumValue.getOrdinal()));
            prop.addParameter("TYPESPEC", spec.encodeToString());
            prop.addParameter("ENUM-RANGE", enumValue.getRange().encodeToStringExpanded());
        }else if (value instanceof BRelTime){
            // Milliseconds become an iCal duration, e.g. 90000 ms gives 1 minute 30 seconds.
            // decode converts back through milliseconds.
            Duration duration = Duration.fromMillis(((BRelTime) value).getMillis());
            component.setExperimentalProperty(name,
                                              ICalDataType.DURATION,
                                              duration.toString());
        }else{ // Anything else is encoded as text
            // Text decodes back as BString, so these types do not regain their original type.
            component.setExperimentalProperty(name, ICalDataType.TEXT, value.toString());
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Decoding
    ///////////////////////////////////////////////////////////////////////

    /**
     * Decode a encoded property into its proper BValue if possible, or BString if not possible.
     *
     * @param property the ical property
     * @return could be null for null property
     */
    public static BValue decode(RawProperty property){
        if (property != null){
            ICalDataType dataType = property.getDataType();
            // TYPESPEC may be quoted when present. getUnquotedValue strips the quotes before use.
            String typeSpecParam = property.getParameter("TYPESPEC");
            if (dataType == ICalDataType.INTEGER){
                if (typeSpecParam == null){ // BInteger
                    return BInteger.make(property.getValue());
                }else{ // Enum
                    String typeSpec = getUnquotedValue(typeSpecParam);

                    // get enum range
                    String enumRangeParam = property.getParameter("ENUM-RANGE");
                    // A missing ENUM-RANGE gives null. That only fails for BDynamicEnum, where
                    // buildEnumRange throws.
                    String range = getUnquotedValue(enumRangeParam);
                    return parseEnumProperty(typeSpec, range, property.getValue());
                }
            }else if (dataType == ICalDataType.BOOLEAN){
                return BBoolean.make(property.getValue());
            }else if (dataType == ICalDataType.FLOAT){
                String typeSpec = getUnquotedValue(typeSpecParam);
                if (CloudLinkConstants.FLOAT_TS.equals(typeSpec)){ // BFloat
                    return BFloat.make(property.getValue());
                }
                return BDouble.make(property.getValue()); // BDouble
            }else if (dataType == ICalDataType.DURATION){
                try{
                    Duration duration = Duration.parse(property.getValue());
                    return BRelTime.make(duration.toMillis());
                }catch (IllegalArgumentException ex){ // Invalid duration
                    // Logged at INFO, with the stack trace attached only when FINE is enabled. A
                    // bad duration decodes as BRelTime.DEFAULT rather than failing.
                    log.log(Level.INFO,
                            "Invalid duration: " + property.getValue(),
                            (log.isLoggable(Level.FINE) ? ex : null));
                    return BRelTime.DEFAULT;
                }
            }else{
                // TEXT and any other data type fall back to a BString of the raw value.
                return BString.make(property.getValue());
            }
        }
        return null;
    }

    /**
     * Extract the first value in IntervalProperty instances
     *
     * @param property An interval property instance
     * @return The singleton value from the interval property or -1
     */
    public static int getSingleton(IntervalProperty property){
        // -1 means no value: a null property, or a null or empty list. Only the first value is
        // used, e.g. [3, 7] gives 3.
        if (property == null){
            return -1;
        }
        List<Integer> values = property.getValues();
        if (values != null && !values.isEmpty()){
            return values.get(0); // Only ever take the first value
        }
        return -1;
    }


    ////////////////////////////////////////////////////////////////
    // Enums
    ////////////////////////////////////////////////////////////////

    /**
     * Retrieve a specific value of an Enum from its typespec, its enum range, and its number. The enum range is only
     * used when the type is BDynamicEnum; other enum types are made from the ordinal alone.
     *
     * @param typeSpec  - the typespec
     * @param enumRange - the range of acceptable values
     * @param value     - the value inside of the Enum
     * @return A BEnum value made from the parameters
     */
    public static BEnum parseEnumProperty(String typeSpec, String enumRange, String value){
        try{
            Type t = BTypeSpec.make(typeSpec).getResolvedType();
            Class<?> clazz = t.getTypeClass();

            // A non-numeric value throws NumberFormatException. That is itself an
            // IllegalArgumentException, so callers see one exception type.
            int ordinal = Integer.parseInt(value);
            Object obj;
            // Only BDynamicEnum needs the range, through a static make(int, BEnumRange). Other
            // enums are built through a static make(int).
            if (t.equals(BDynamicEnum.TYPE)){
                BEnumRange range = buildEnumRange(enumRange);
                Method maker = clazz.getMethod("make", int.class, BEnumRange.class);
                obj = maker.invoke(null, ordinal, range);
            }else{
                Method maker = clazz.getMethod("make", int.class);
                obj = maker.invoke(null, ordinal);
            }
            return (BEnum) obj;
        }catch (TypeNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex){
            throw new IllegalArgumentException(String.format(
                    "Cannot build enum object from encoding %s:%s:%s",
                    typeSpec,
                    enumRange,
                    value));
        }
    }

    /**
     * Retrieve a specific enum range from a String representing it. It is assumed that the range is given in the format
     * {key0=value0,key1=value1,...,keyN=valueN}
     *
     * @param enumRange - the range of acceptable values
     * @return a BEnumRange representation of the enum range
     */
    private static BEnumRange buildEnumRange(String enumRange){
        if (enumRange == null){
            throw new IllegalArgumentException("Invalid enum range");
        }
        // Drops the first and last characters, the braces, e.g. "{off=0,on=1}" gives "off=0,on=1".
        String rangeValues = enumRange.substring(1, enumRange.length() - 1);
        // "{}" yields BEnumRange.DEFAULT, whereas a malformed entry below yields BEnumRange.NULL.
        if (rangeValues.isEmpty()){
            return BEnumRange.DEFAULT;
        }
        // Tags must not contain ',' or '=', because the pairs are split on those characters.
        String[] parts = rangeValues.split(","); // Get key=value pairs
        int numValues = parts.length;

        int[] ordinals = new int[numValues];
        String[] tags = new String[numValues];
        try{
            for (int i = 0; i < numValues; ++i){ // Extract tag and ordinal from each key=value
                String[] subparts = parts[i].split("=");
                tags[i] = subparts[0];
                // An entry without '=' throws ArrayIndexOutOfBoundsException, and a non-numeric
                // ordinal throws NumberFormatException. Both are logged and give BEnumRange.NULL.
                // "{off=0,on=1}" gives tags [off, on] and ordinals [0, 1].
                ordinals[i] = Integer.parseInt(subparts[1]);
            }

            return BEnumRange.make(ordinals, tags);
        }catch (NumberFormatException e){
            log.log(Level.INFO,
                    "Invalid enum ordinal format in EnumRange definition " + enumRange,
                    e);
        }catch (ArrayIndexOutOfBoundsException e){
            log.log(Level.INFO,
                    "Invalid enum tag in EnumRange definition " + enumRange,
                    e);
        }

        // Bad definition, default to the null range
        return BEnumRange.NULL;
    }

    /**
     * Remove any surrounding double or single quotes from a string if present
     *
     * @param quoted a string, possibly surrounded by quotes
     * @return a string, without any surrounding quotes (or maybe null)
     */
    public static String getUnquotedValue(String quoted){
        if (quoted == null){
            return null;
        }else if (quoted.startsWith("\"") || quoted.startsWith("'")){
            return quoted.substring(1, quoted.length() - 1);
        }
        return quoted;
    }

    // Pattern of a multiline property value, or multiline parameter value
    public static final String ICAL_PROPERTY_SYNTAX = "(?m)(?s)([^;]*)(;TYPESPEC=.*)?;VALUE=([^:]*):(.*)";
    /**
     * DOTALL lets .* cross line breaks in multi-line values. Groups: 1 is the name (no ';'), 2 the
     * optional TYPESPEC segment, 3 the data type, 4 the value.
     */
    public static final Pattern ICAL_PROPERTY_PATTERN = Pattern.compile(ICAL_PROPERTY_SYNTAX);

    // Pattern of an enum property with its typespec and enum range parameters
    public static final String ICAL_ENUM_PROPERTY_SYNTAX = "(?m)(?s)(.*);TYPESPEC=(.*);ENUM-RANGE=(.*);VALUE=INTEGER:(.*)";
    /**
     * Groups: 1 is the name, 2 the type spec, 3 the enum range, 4 the value. It matches only when
     * the parameters come in the order TYPESPEC, ENUM-RANGE, VALUE=INTEGER.
     */
    public static final Pattern ICAL_ENUM_PROPERTY_PATTERN = Pattern.compile(ICAL_ENUM_PROPERTY_SYNTAX);

    static final Logger log = Logger.getLogger("cloudLink.channel.schedule");
}
