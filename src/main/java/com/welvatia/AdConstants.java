package com.welvatia;

public class AdConstants {
    public static int UNSET_VALUE = -1;
}
