/*
 * Process-wide singleton that forwards every call to the ITextProvider held by ClassroomContext,
 * fetched anew on each call so that replacing that provider takes effect immediately.
 */
package com.ef.evc.classroom.localization;

import com.ef.evc.classroom.ClassroomContext;

public class TextProvider implements ITextProvider{
    private static TextProvider instance;

    public static TextProvider getInstance() {
        if(instance == null) {
            synchronized (TextProvider.class) {
                if(instance == null) {
                    instance = new TextProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Get the global text provider configured in ClassroomContext
     * 
     * @return the configured text provider
     */
    public static ITextProvider getProvider() {
        return ClassroomContext.getTextProvider();
    }

    @Override
    public void setCultureCode(String cultureCode) {
        getProvider().setCultureCode(cultureCode);
        
    }

    @Override
    public String getString(String textName) {
        // Holds no state of its own, so the result for unknown or missing texts is whatever the
        // delegate returns.
        return getProvider().getString(textName);
    }

}
