/*
 * Picks a type-specific helper from an attribute's Java class and turns a comma-separated value
 * string into a list literal or a cached SetsStorage set plus code that reads it. The attribute's
 * class is found by reflection on a catalog class and memoized, and subclasses supply set storage
 * and the reading expression.
 */
package helpers.classHelpers

import java.lang.reflect.Method

abstract class ClassHelper {
    boolean isCollectionType = false

    /**
     * Caches findClassOfAttribute results keyed by both arguments, so reflection runs once per
     * pair and the String fallback is cached too.
     */
    private static final Closure memoizedGetClassOfAttribute =
            this.&findClassOfAttribute.memoize()

    /**
     * Scalar and array classes share a helper type; arrays differ only by isCollectionType set to
     * true, and float classes use the double helper.
     */
    public static ClassHelper of(Class aClass){
        switch (aClass){
            case [int, Integer, ] : return new IntegerHelper()
            case [long, Long,]: return new LongHelper()
            case [double, Double, float, Float,] : return new DoubleHelper()
            case [String, ] : return new StringHelper()
            case [boolean, Boolean,] : return new BooleanHelper()
            case [int[], Integer[]] :
                IntegerHelper helper = new IntegerHelper()
                helper.isCollectionType = true
                return helper
            case [long[], Long[]]:
                LongHelper helper = new LongHelper()
                helper.isCollectionType = true
                return helper
            case [double[], Double[], float[], Float[]]:
                DoubleHelper helper = new DoubleHelper()
                helper.isCollectionType = true
                return helper
            case [String[], ]:
                StringHelper helper = new StringHelper()
                helper.isCollectionType = true
                return helper
        }
        throw new Exception("No ClassHelper for class ${aClass.name}")
    }

    public static ClassHelper of (String elementType, String attribute) {
        return ClassHelper.of(getClassOfAttribute(elementType, attribute))
    }

    abstract void addToSet(String list, String hashValue)
    abstract String getCollectionCode (String hashValue)

    String escapeValue (String value) { return value }

    String makeSet(String elementType, String attribute, String valueList) {
        return makeSet(valueList, hashValue(elementType, attribute, valueList))
    }

    /**
     * addToSet runs first so the key exists before the returned expression is evaluated; a key
     * already present keeps its earlier set.
     */
    String makeSet(String valueList, String hashCode) {
        this.addToSet(valueList, hashCode)
        return this.getCollectionCode(hashCode)
    }

    String makeList(String valueList){
        // Example: "1,2" gives "[1, 2]" here; elements are not trimmed before escaping.
        return '[' + (valueList.split(',').collect(this.&escapeValue)).join(', ') + ']'
    }

    static String hashValue(String elementType, String attribute, String values) {
        // Example: ("user", "age", "1,2") gives "user_age_3_" followed by the values' hashCode,
        // with any minus sign turned into an underscore.
        return ("${elementType}_${attribute}_${values.length()}_${values.hashCode()}".replace('-', '_'))
    }

    static Class getClassOfAttribute (String elementType, String attribute) {
        return memoizedGetClassOfAttribute(elementType, attribute)
    }

    // Falls back to String when the catalog class or the attribute can't be found
    private static Class findClassOfAttribute (String elementType, String attribute) {
        Class returnType = null
        try {
            // Takes the first public method named exactly the attribute or its getter; if none
            // matches, method is null and the resulting exception also falls back to String.
            Method method = Class.forName("catalog.${elementType.capitalize()}").methods.find({
                it.name in [attribute, 'get' + attribute.capitalize()]})
            returnType = method.returnType
        } catch (Exception e) {
            returnType = String
        }
        return returnType
    }
}
