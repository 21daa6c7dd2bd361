/*
 * Serializable carrier of one public string field and nothing else.
 */
package com.welvatia;

import java.io.Serializable;

public class ExtraInfo implements Serializable {

    public String value;

}
