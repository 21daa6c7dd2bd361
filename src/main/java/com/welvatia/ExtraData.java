/*
 * Serializable holder for a single public string value, with no behaviour.
 */
package com.welvatia;

import java.io.Serializable;

public class ExtraData implements Serializable {

    public String value;

}
