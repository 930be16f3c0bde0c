/*
 * Property base for float values: the boxed setValue is final and hands off to setFloatValue,
 * which subclasses implement.
 */
package property;

public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public final void setValue(T object, Float value) {
        // Unboxing the Float here throws NullPointerException when value is null.
        setFloatValue(object, value);
    }

    public abstract void setFloatValue(T object, float value);
}
