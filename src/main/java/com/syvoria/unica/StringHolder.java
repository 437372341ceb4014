/*
 * Holds three strings as package-visible fields, each starting out empty.
 */
package com.syvoria.unica;

public class StringHolder {

    String text1 = "";
    String text2 = "";
    String text3 = "";
}
