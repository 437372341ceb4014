/*
 * Lists three SMS mode constants: home, output and photo.
 */
package com.syvoria.unica;

public enum SmsMode {
    HOME_SMS,
    OUT_SMS,
    PHOTO_SMS,
}
