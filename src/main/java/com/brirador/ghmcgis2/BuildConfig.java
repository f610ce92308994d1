package com.brirador.ghmcgis2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
