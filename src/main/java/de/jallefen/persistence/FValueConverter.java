/*
 * Turns a raw database value into the mapped field's type through one chain of checks in convert:
 * null first, then values that already fit, then strings, enums, booleans and chars. Everything
 * else is first reduced to a Number, then narrowed or widened to the target type. A type matched
 * by none of these gets the value back unchanged.
 */
package de.jallefen.persistence;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts values read from the database to the type of a mapped field.
 */
public final class FValueConverter {

    private FValueConverter() {
    }

    /**
     * Convert a database value to the given type. <code>null</code> gives the default of a primitive type.
     * Enumerations are stored by name, booleans as numbers or booleans.
     *
     * @param pType
     *            The target type
     * @param pValue
     *            The value read
     * @return The converted value
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Class<?> pType, Object pValue) {
        if (pValue == null) {
            if (!pType.isPrimitive()) {
                return null;
            }
            if (pType == boolean.class) {
                return Boolean.FALSE;
            }
            if (pType == char.class) {
                return Character.valueOf((char) 0);
            }
            // The remaining primitives are numeric, so a zero goes through the number branches
            // below, e.g. long gives 0L and double gives 0.0.
            return convert(pType, Integer.valueOf(0));
        }
        // Numbers skip this shortcut and always take the numeric path below.
        if (pType.isInstance(pValue) && !(pValue instanceof Number)) {
            return pValue;
        }
        if (pType == String.class) {
            // new String(byte[]) decodes with the platform default charset.
            return pValue instanceof byte[] ? new String((byte[]) pValue) : pValue.toString();
        }
        if (pType.isEnum()) {
            // Enum.valueOf is case-sensitive and throws IllegalArgumentException when the trimmed
            // text names no constant.
            return Enum.valueOf((Class<Enum>) pType, pValue.toString().trim());
        }
        if (pType == boolean.class || pType == Boolean.class) {
            if (pValue instanceof Boolean) {
                return pValue;
            }
            if (pValue instanceof Number) {
                return ((Number) pValue).intValue() != 0;
            }
            String tValue = pValue.toString().trim();
            // Any other text, such as "yes" or "2", gives false.
            return tValue.equals("1") || tValue.equalsIgnoreCase("true");
        }
        if (pType == char.class || pType == Character.class) {
            String tValue = pValue.toString();
            // Only the first character is kept.
            return tValue.isEmpty() ? Character.valueOf((char) 0) : tValue.charAt(0);
        }
        Number tNumber;
        if (pValue instanceof Number) {
            tNumber = (Number) pValue;
        } else if (pValue instanceof Boolean) {
            tNumber = ((Boolean) pValue) ? 1 : 0;
        } else {
            String tValue = pValue.toString().trim();
            // Blank text counts as 0; non-numeric text makes BigDecimal throw
            // NumberFormatException. Example: " 12.7 " to int gives 12, because intValue drops the
            // fraction.
            tNumber = tValue.isEmpty() ? 0 : new BigDecimal(tValue);
        }
        if (pType == long.class || pType == Long.class) {
            return tNumber.longValue();
        }
        if (pType == int.class || pType == Integer.class) {
            return tNumber.intValue();
        }
        if (pType == short.class || pType == Short.class) {
            return tNumber.shortValue();
        }
        if (pType == byte.class || pType == Byte.class) {
            // Values out of range wrap, e.g. 300 to byte gives 44.
            return tNumber.byteValue();
        }
        if (pType == double.class || pType == Double.class) {
            return tNumber.doubleValue();
        }
        if (pType == float.class || pType == Float.class) {
            return tNumber.floatValue();
        }
        if (pType == BigInteger.class) {
            // A BigDecimal loses its fraction; other numbers pass through long first.
            return tNumber instanceof BigInteger ? tNumber
                    : tNumber instanceof BigDecimal ? ((BigDecimal) tNumber).toBigInteger()
                            : BigInteger.valueOf(tNumber.longValue());
        }
        if (pType == BigDecimal.class) {
            // Going through toString keeps a Double's short decimal form, so 0.1 stays 0.1.
            return tNumber instanceof BigDecimal ? tNumber : new BigDecimal(tNumber.toString());
        }
        return pValue;
    }
}
