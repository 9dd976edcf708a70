package de.jallefen.mapping;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Helpers for mapped fields holding several values (arrays, collections).
 */
public final class FMappingSupport {

    private FMappingSupport() {
    }

    /**
     * Check if a field holds several values
     *
     * @param pField
     *            The mapped field
     * @return TRUE for arrays and collections
     */
    public static boolean isEnumerationType(FMappingField<?> pField) {
        Class<?> tType = pField.getType();
        return tType.isArray() || Collection.class.isAssignableFrom(tType);
    }

    /**
     * Get the element type of a field holding several values: the return type of the factory method,
     * else the array component type, else the last type argument of the get method's return type or of
     * the Java field's type (<code>HashMap&lt;K, V&gt;</code> gives V).
     *
     * @param pField
     *            The mapped field
     * @return The element type or <code>null</code> if unknown
     */
    public static Class<?> getEnumerationComponentType(FMappingField<?> pField) {
        if (pField.getFactoryMethod() != null) {
            return pField.getFactoryMethod().getReturnType();
        }
        Class<?> tType = pField.getType();
        if (tType.isArray()) {
            return tType.getComponentType();
        }
        Class<?> tComponent = null;
        if (pField.getGetMethod() != null) {
            tComponent = lastTypeArgument(pField.getGetMethod().getGenericReturnType());
        }
        if (tComponent == null) {
            Field tField = pField.getFieldData().getField();
            if (tField != null) {
                tComponent = tField.getType().isArray() ? tField.getType().getComponentType() : lastTypeArgument(tField.getGenericType());
            }
        }
        return tComponent;
    }

    private static Class<?> lastTypeArgument(Type pType) {
        if (pType instanceof ParameterizedType) {
            Type[] tArguments = ((ParameterizedType) pType).getActualTypeArguments();
            Type tLast = tArguments[tArguments.length - 1];
            if (tLast instanceof Class) {
                return (Class<?>) tLast;
            }
            if (tLast instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) tLast).getRawType();
            }
        }
        return null;
    }
}
