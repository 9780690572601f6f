/*
 * Text lookup by name, with setCultureCode selecting the culture the strings come from.
 */
package com.ef.evc.classroom.localization;

public interface ITextProvider {
    void setCultureCode(String cultureCode);

    String getString(String textName);
}
