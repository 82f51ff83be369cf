package com.galvevik.vera.utils.mtrx;

import androidx.core.content.FileProvider;

/**
 * The file provider of the authority ImageUtils shares pictures with ("com.example.app.provider").
 * A class of its own, because androidx core 1.3.0's FileProvider serves one authority per declared
 * provider (a provider given "a;b" cannot find its paths and fails to start).
 */
public class ImageFileProvider extends FileProvider {
}
