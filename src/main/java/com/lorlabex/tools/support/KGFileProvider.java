package com.lorlabex.tools.support;

import androidx.core.content.FileProvider;

/**
 * The app's file provider (authority {@code <package>.kg.tools.fileprovider}), its own subclass so
 * it does not clash with another library's FileProvider entry in the manifest.
 */
public class KGFileProvider extends FileProvider {
}
