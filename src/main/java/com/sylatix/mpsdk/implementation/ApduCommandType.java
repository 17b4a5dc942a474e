/*
 * Names three APDU command kinds plus an UNKNOWN fallback constant.
 */
package com.sylatix.mpsdk.implementation;

enum ApduCommandType {
    GET_DATA,
    READ_RECORD,
    SELECT,
    UNKNOWN
}
