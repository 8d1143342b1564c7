/*
 * Holds a bot's name and resource url locally, and fetches its picture url through the profile
 * interactor's readAppResource.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

public class Bot extends EntityBase {

    private String name;
    private String pictureUrl;
    private String url;

    public Bot() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Starts a readAppResource call whenever url is non-empty and returns the current pictureUrl
     * field; the callback stores the loaded value there for later calls, and a failure only logs.
     */
    public String getPictureUrl() {
        if (!StringUtils.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().readAppResource(url, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String data) {
                    pictureUrl = data;
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("getPictureUrl", "readAppResource ,errorCode={},message={}", errorCode, message);
                }
            });
        }
        return pictureUrl;
    }

    /**
     * Prints name and url only, not the picture url.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
