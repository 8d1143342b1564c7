package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * Caches a list of teams, keyed by team id: the list named by the property of the object
 * ownerId() gives. Subclasses start the subscription once they are built.
 */
abstract class TeamRepository extends MXObjectRepository2<UserTeam> {

    final HashMap<String, UserTeam> teamsById = new HashMap<>();
    private final String property;

    TeamRepository(@NonNull MxBinderSdk sdk, @NonNull String property) {
        super(sdk);
        this.property = property;
    }

    /** The id of the object that holds the list, and that the teams are built on. */
    @NonNull
    abstract String ownerId();

    @Nullable
    private UserTeam createTeam(@NonNull JsonResponseData data) {
        String teamId = data.stringValueWithKey("id");
        if (TextUtils.isEmpty(teamId)) {
            return null;
        }
        return new UserTeam(ownerId(), teamId);
    }

    @NonNull
    @Override
    protected Collection<UserTeam> getCachedObjects() {
        return new ArrayList<>(teamsById.values());
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(ownerId());
        request.addDataItem("property", property);
        return request;
    }

    @Override
    protected void onUnsubscribed() {
        teamsById.clear();
    }

    @NonNull
    @Override
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> dataArray = null;
        if (datas != null) {
            dataArray = datas.datasWithKey(property);
        }
        if (dataArray == null) {
            dataArray = Collections.emptyList();
        }
        return dataArray;
    }

    @NonNull
    @Override
    protected Collection<UserTeam> parseSubscribeExecute(@NonNull Collection<JsonResponseData> dataArray) {
        // The subscribe result is a full snapshot, so the cache is rebuilt from scratch.
        teamsById.clear();
        for (JsonResponseData data : dataArray) {
            UserTeam team = createTeam(data);
            if (team != null) {
                teamsById.put(team.getId(), team);
            }
        }
        return new ArrayList<>(teamsById.values());
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataArray,
                                          @NonNull Collection<UserTeam> createdObjects,
                                          @NonNull Collection<UserTeam> updatedObjects,
                                          @NonNull Collection<UserTeam> deletedObjects) {
        for (JsonResponseData data : dataArray) {
            UserTeam team = createTeam(data);
            if (team == null) {
                continue;
            }
            UserTeam cachedTeam = teamsById.get(team.getId());
            String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // The cached instance is kept, so holders of it see the update.
                if (cachedTeam == null) {
                    teamsById.put(team.getId(), team);
                    createdObjects.add(team);
                } else {
                    updatedObjects.add(cachedTeam);
                }
            } else if ("DELETE".equals(operation)) {
                if (cachedTeam != null) {
                    teamsById.remove(team.getId());
                    deletedObjects.add(cachedTeam);
                }
            }
        }
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> dataArray,
                                 @NonNull Collection<UserTeam> objects) {
        // Builds teams for the caller only; the cache is left unchanged.
        for (JsonResponseData data : dataArray) {
            UserTeam team = createTeam(data);
            if (team != null) {
                objects.add(team);
            }
        }
    }
}
