package com.belrazo.binder.model.entity;

/**
 * Presents a signature file as a folder so its pages can be listed like a folder's. The folder
 * takes the file's ids, so a page request for this folder addresses the file.
 */
public class SignFolder extends BinderFolder {

    public SignFolder(SignatureFile file) {
        mId = file.getId();
        mObjectId = file.getObjectId();
    }
}
