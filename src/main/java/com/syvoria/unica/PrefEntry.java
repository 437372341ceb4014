/*
 * Name and value pair with a set of options; all start empty, and the initial options set cannot
 * be modified.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

public class PrefEntry {
    String name = "";
    String value = "";
    Set<String> options;

    PrefEntry(){
        options = Collections.emptySet();
    }
}
