/*
 * Card lifecycle actions; lowercase constants make name() return lowercase text.
 */
package mobi.ixtevan.hcebasewrapper.enums;

public enum LcmType {
    suspend, resume, delete
}
