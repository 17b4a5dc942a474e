/*
 * States a card can take: active, deleted, suspended or inactive.
 */
package mobi.ixtevan.hcebasewrapper.enums;

import java.io.Serializable;

public enum CardStatus implements Serializable {
    ACTIVE, DELETED, SUSPENDED, INACTIVE
}
