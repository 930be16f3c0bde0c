package settings;

/**
 * The "feature" section of a rule reply; none of its keys is read.
 */
public class FeatureConfig {
}
