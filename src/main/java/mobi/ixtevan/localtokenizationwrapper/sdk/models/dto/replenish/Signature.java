package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish;

/**
 * Type of ReplenishRequest's "signature". No local call fills or reads it, so it has no fields.
 */
public class Signature {
}
