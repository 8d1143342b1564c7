package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.isdk.MxBinderSdk;

/**
 * Caches the teams the current user belongs to, keyed by team id. The subscription starts when
 * the repository is built.
 */
final class UserTeamRepository extends TeamRepository {

    UserTeamRepository(@NonNull MxBinderSdk sdk) {
        super(sdk, "teams");

        this.TAG = UserTeamRepository.class.getSimpleName();

        subscribe(null);
    }

    @NonNull
    @Override
    String ownerId() {
        return mISDK.getUserId();
    }

    boolean hasTeam(@NonNull String teamId) {
        return teamsById.containsKey(teamId);
    }
}
