/*
 * Declares one no-argument callback, onLanguageChanged, for listeners to run when the language
 * changes.
 */
package com.ef.evc.classroom.language;

public interface LanguageChangeListener {

    void onLanguageChanged();
}
