package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

/**
 * Finishes a meet that the board subscription reports as ended. With a save-files listener set
 * and files shared in the meet, the files are saved first and SaveMeetFilesCallback reports the
 * end once they are saved; otherwise the end is reported at once.
 */
class EndSessionCallback {
    final LiveSessionInteractorImpl impl;

    EndSessionCallback(LiveSessionInteractorImpl impl) {
        this.impl = impl;
    }

    void onSessionEnded() {
        if (impl.saveMeetFilesListener != null && !impl.getAllFiles().isEmpty()) {
            Log.i(LiveSessionInteractorImpl.TAG, "onSessionEnded: save meet files first");
            impl.saveMeetFiles(new SaveMeetFilesCallback(this));
        } else if (impl.sessionListener != null) {
            impl.sessionListener.onSessionEnded();
        }
    }
}
