/*
 * Resolves classroom text keys through BlurbService in the culture most recently set; until
 * setCultureCode is called, cultureCode is null and that null is what gets passed.
 */
package com.ef.evc2015.adapter;

import com.ef.evc.classroom.localization.ITextProvider;
import com.ef.evc2015.blurb.BlurbService;

public class ClassroomTextProvider implements ITextProvider {
    private String cultureCode;

    @Override
    public void setCultureCode(String culturecode) {
        this.cultureCode = culturecode;
    }

    @Override
    public String getString(String key) {
        return BlurbService.getInstance().getStringByKeyName(key, cultureCode);
    }
}
