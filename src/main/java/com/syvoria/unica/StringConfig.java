/*
 * Holds a label, a code and a tag set, starting as empty values rather than null.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

class StringConfig
{
    String label, code;
    Set<String> tags;

    StringConfig()
    {
        super();

        label = "";
        code="";
        tags = Collections.emptySet();
    }
}
