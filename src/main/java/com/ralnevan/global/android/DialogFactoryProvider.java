package com.ralnevan.global.android;

import com.ralnevan.global.android.ui.DialogFactory;

/**
 * Holds the {@link DialogFactory} that builds every SDK dialog. RalnevanImpl installs a
 * DefaultDialogFactory when the session starts; an app may replace it to restyle the dialogs.
 */
public final class DialogFactoryProvider {
    private static DialogFactory dialogFactory;

    private DialogFactoryProvider() {
    }

    public static void setDialogFactory(DialogFactory factory) {
        dialogFactory = factory;
    }

    public static DialogFactory getDialogFactory() {
        return dialogFactory;
    }
}
