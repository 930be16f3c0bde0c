/*
 * The only mode CharFilter checks for; a filter built with no type keeps every character.
 */
package app.filter;

/**
 * CUSTOM keeps only the characters given to CharFilter.Builder.setAllowedChars.
 */
public enum InputFilterType {
    CUSTOM
}
