/*
 * Property base for int values: the final boxed setValue unboxes into setIntValue, which
 * subclasses implement, so a null Integer throws NullPointerException.
 */
package property;

public abstract class IntProperty<T> extends Property<T, Integer> {
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(T object, Integer value) {
        setIntValue(object, value);
    }

    public abstract void setIntValue(T object, int value);
}
