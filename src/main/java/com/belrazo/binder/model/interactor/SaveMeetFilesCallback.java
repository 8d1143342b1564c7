/*
 * After meet files are saved, tells the session listener the session ended, but only if saving
 * succeeded and that listener is set; a failed save reports nothing.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

class SaveMeetFilesCallback implements LiveSessionInteractor.SaveMeetFilesHandler {
    final EndSessionCallback sessionOwner;

    SaveMeetFilesCallback(EndSessionCallback sessionOwner) {
        this.sessionOwner = sessionOwner;
    }

    @Override
    public void handle(boolean result) {
        Log.i(LiveSessionInteractorImpl.TAG, "SaveMeetFilesHandler: result={}", result);
        if (sessionOwner.impl.sessionListener != null && result) {
            sessionOwner.impl.sessionListener.onSessionEnded();
        }
    }
}
