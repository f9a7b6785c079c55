package components.base.license.params;

/**
 * Parameters of a product extension key, the same as those of a product key.
 */
public class ProductExtensionKeyParams extends ProductKeyParams {
}
