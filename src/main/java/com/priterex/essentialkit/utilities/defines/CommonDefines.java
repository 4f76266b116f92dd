package com.priterex.essentialkit.utilities.defines;

/**
 * SHARING_DIR must be a cache path of the FileProvider.
 */
public class CommonDefines {
    /** Folder in the app's cache directory holding files shared through the FileProvider. */
    public static final String SHARING_DIR = "sharing";
}
