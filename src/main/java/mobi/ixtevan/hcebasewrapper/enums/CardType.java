/*
 * Card schemes handled; constant names keep their mixed case in name().
 */
package mobi.ixtevan.hcebasewrapper.enums;

import java.io.Serializable;

public enum CardType implements Serializable {
    VISA, MasterCard, Local
}
