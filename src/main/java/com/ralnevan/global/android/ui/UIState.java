package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

/**
 * Read-only view of the state of the Ralnevan UI.
 */
public final class UIState {
    private UIState() {
    }

    public static final class Visibility {
        private Visibility() {
        }

        /**
         * True while a Ralnevan screen holds the UI (RalnevanState.visibility).
         */
        public static boolean isVisible() {
            return RalnevanState.visibility.isUiVisible();
        }
    }
}
