package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish;

/**
 * Base of ReplenishRequest. No local call builds or reads an acknowledgement, so it adds no
 * fields of its own.
 */
public class ReplenishAckRequest {
}
