/*
 * Fetches team members through the business-group interactor and keeps each team's list in an
 * in-memory map keyed by team id for the lifetime of this instance. The multi-team fetch starts
 * one single-team fetch per team and merges every member into a map keyed by user id. It reports
 * once, after every team has either completed or failed.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MEPTeamManager {
  
  private final BizGroupInteractor bizGroupInteractor;

  // Team cache
  private final Map<String, List<BizGroupMember>> teamMembersCache;

  public MEPTeamManager(BizGroupInteractor bizGroupInteractor) {
    this.bizGroupInteractor = bizGroupInteractor;
    this.teamMembersCache = new HashMap<>();
  }

  
  /**
   * A cache hit calls back synchronously with the stored list. A null result or an error is not
   * cached, so the next call asks the interactor again. Two calls for the same team made before
   * the first completes both reach the interactor.
   */
  public void fetchTeamMembers(UserTeam team, Interactor.Callback<List<BizGroupMember>> callback) {
    final String teamId = team.getTeamId();
    Log.d(MEPTeamManager.class.getSimpleName(), "fetchTeamMembers(), teamId={}", teamId);
    if (teamMembersCache.containsKey(teamId)) {
      if (callback != null) {
        callback.onCompleted(teamMembersCache.get(teamId));
      }
      return;
    }
    bizGroupInteractor.fetchTeamMembers(team, new Interactor.Callback<List<BizGroupMember>>() {
      @Override
      public void onCompleted(List<BizGroupMember> members) {
        if (members != null) {
          teamMembersCache.put(teamId, members);
        }
        if (callback != null) {
          callback.onCompleted(members);
        }
      }

      @Override
      public void onError(int errorCode, String message) {
        if (callback != null) {
          callback.onError(errorCode, message);
        }
      }
    });
  }

  
  /**
   * The latch is never awaited and serves only as a counter, one count per team. The callback that
   * brings it to zero delivers the map. A failure also counts down and leads to onCompleted, never
   * onError. For example, with three teams where one fails, the map holds the members of the other
   * two. A user in several teams keeps the entry from the team processed last. An empty collection
   * reports an empty map at once.
   */
  public void fetchTeamsMembers(Collection<UserTeam> teamList, final Interactor.Callback<Map<String, UserObject>> callback) {
    Log.d(MEPTeamManager.class.getSimpleName(), "fetchTeamsMembers(), teamList size={}", teamList.size());
    if (teamList.size() > 0) {
      final CountDownLatch latch = new CountDownLatch(teamList.size());
      final Map<String, UserObject> members = new HashMap<>();
      for (UserTeam team : teamList) {
        fetchTeamMembers(team, new Interactor.Callback<List<BizGroupMember>>() {
          @Override
          public void onCompleted(List<BizGroupMember> membersList) {
            // Use the map to avoid repeats
            if (membersList != null) {
              for (UserObject member : membersList) {
                members.put(member.getUserId(), member);
              }
            }
            latch.countDown();
            if (latch.getCount() == 0 && callback != null) {
              callback.onCompleted(members);
            }
          }

          @Override
          public void onError(int errorCode, String message) {
            latch.countDown();
            if (latch.getCount() == 0 && callback != null) {
              // Still report the members collected so far.
              callback.onCompleted(members);
            }
          }
        });
      }
    } else if (callback != null) {
      callback.onCompleted(new HashMap<String, UserObject>(0));
    }
  }
}
