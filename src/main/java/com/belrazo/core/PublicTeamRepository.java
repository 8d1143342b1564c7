package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.isdk.MxBinderSdk;

/**
 * Caches the org's public teams keyed by team id. The subscription starts when the repository is
 * built.
 */
final class PublicTeamRepository extends TeamRepository {

    private final String orgId;

    PublicTeamRepository(@NonNull MxBinderSdk sdk, @NonNull String orgId) {
        super(sdk, "org_public_teams");
        this.orgId = orgId;

        this.TAG = PublicTeamRepository.class.getSimpleName();

        subscribe(null);
    }

    @NonNull
    @Override
    String ownerId() {
        return orgId;
    }

    @Nullable
    UserTeam retrieve(@NonNull String teamId) {
        return teamsById.get(teamId);
    }
}
