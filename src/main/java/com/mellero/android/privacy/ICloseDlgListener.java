/*
 * Told when the privacy dialog is cancelled.
 */
package com.mellero.android.privacy;

public interface ICloseDlgListener {
    void onCloseDlg();
}
