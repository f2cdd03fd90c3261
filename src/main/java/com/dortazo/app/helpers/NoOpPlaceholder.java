package com.dortazo.app.helpers;

/**
 * Holds no fields, so Gson reads the JSON object mapped to it and keeps nothing.
 */
public class NoOpPlaceholder {
}
