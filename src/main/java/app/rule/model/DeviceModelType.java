/*
 * Wraps a DeviceCapability subclass so a model can be picked by its class, and derives the model's
 * display name from the class's simple name.
 */
package app.rule.model;

/**
 * A registered model class. toString gives the model name it stands for: IC_5170SC is "IC-5170SC".
 */
public class DeviceModelType {
    private final Class<? extends DeviceCapability> modelClass;

    public DeviceModelType(Class<? extends DeviceCapability> modelClass) {
        this.modelClass = modelClass;
    }

    public Class<? extends DeviceCapability> getModelClass() {
        return modelClass;
    }

    @Override
    public String toString() {
        // Replaces every underscore, not just the first, so a class A_B_C reads A-B-C.
        return modelClass.getSimpleName().replace('_', '-');
    }
}
