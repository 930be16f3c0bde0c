/*
 * Named, typed accessor over objects of type T. Subclasses supply getValue, and setValue throws
 * UnsupportedOperationException unless overridden, so a property is read-only by default.
 */
package property;

public abstract class Property<T, V> {

    private final String name;
    private final Class<V> type;

    public Property(Class<V> type, String name) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setValue(T object, V value) {
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    public abstract V getValue(T object);

}
