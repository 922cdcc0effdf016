package com.sollario.qjetty.apputils;

/**
 * The common web configuration parameters
 */
public class WebConfigs {
    public static String WEB_API_V1_PATH = "v1";
}
