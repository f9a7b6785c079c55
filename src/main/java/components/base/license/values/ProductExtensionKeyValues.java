package components.base.license.values;

/**
 * Values read from a product extension key, the same as those of a product key.
 */
public class ProductExtensionKeyValues extends ProductKeyValues {
}
