package components.base.license.values;

/**
 * Values read from a MAC activation key, the same as those of an activation key.
 */
public class MacActivationKeyValues extends ActivationKeyValues {
}
