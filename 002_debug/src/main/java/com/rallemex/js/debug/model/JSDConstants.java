/*
 * Shared string keys for launch configuration attributes, and the URL scheme names the debug model
 * recognizes.
 */
package com.rallemex.js.debug.model;

public interface JSDConstants
{
    /**
     * Keys under which launch settings are stored; createPathMapper reads the path mapping, base
     * URL and default page keys.
     */
    public static final String PROJECT_ATTR = "com.rallemex.js.debug.PROJECT_ATTR";
    public static final String BROWSER_ATTR = "com.rallemex.js.debugBROWSER_ATTR";
    public static final String START_ATTR = "com.rallemex.js.debug.START_ATTR";
    public static final String PAGE_ATTR = "com.rallemex.js.debug.PAGE_ATTR";
    public static final String URL_ATTR = "com.rallemex.js.debug.URL_ATTR";
    public static final String TYPE_ATTR = "com.rallemex.js.debug.TYPE_ATTR";
    public static final String BASE_URL_ATTR = "com.rallemex.js.debug.BASE_URL_ATTR";
    public static final String DEFALUT_PAGE_ATTR = "com.rallemex.js.debug.DEFAULT_ATTR";
    public static final String PATH_MAPING_ATTR = "com.rallemex.js.debug.MAPPING_ATTR";

    /**
     * Scheme names; getLocal uses PTCL_FILE to spot file URLs whose colon sits at index 4.
     */
    public static final String PTCL_FILE = "file";
    public static final String PTCL_HTTP = "http";
    public static final String PTCL_HTTPS = "https";
    public static final String PTCL_FTP = "ftp";
    public static final String PTCL_GOPHER = "gopher";
}
