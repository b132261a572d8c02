package com.tellatra.kpvz;

/** What AppUpdateController shows its state on. */
interface AppUpdateUi {
    /** Whether dialogs and activities may be started now. */
    boolean canPresent();

    /** enabled tells whether an update is in play; busy whether work is running. */
    void changed(String status, String label, boolean busy, boolean enabled);
}
