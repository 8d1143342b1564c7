/*
 * Finishes a binder query and then signals completion through onDone. When a binder comes back, it
 * finds the first member other than the current user and asks LocalBoardUtils for an existing
 * relation binder with that member. If one is found, its id is added to the shared request as
 * board_id. After that, the binder either gets default notification settings through the
 * interactor, or onDone runs at once. Query errors are logged and go straight to onDone.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

import java.util.List;

class BinderQueryCallback implements Interactor.Callback<UserBinder> {
    final UserBindersInteractor interactor;
    final Runnable onDone;
    final JsonRequest request;

    BinderQueryCallback(UserBindersInteractor interactor, Runnable onDone, JsonRequest request) {
        this.interactor = interactor;
        this.onDone = onDone;
        this.request = request;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.d("LocalBoardUtils", "queryBinder: success==" + binder);
        // finish is the one continuation that every success path ends in. It calls onDone directly
        // when defaults cannot be applied or the binder already has a notification level.
        // Otherwise it passes onDone to NotificationSettingsCallback, so onDone runs after the
        // settings call.
        Runnable finish = () -> {
            boolean canApplyDefaultNotificationSettings = CoreSdkUtils.canApplyDefaultNotificationSettings(binder);
            if (!canApplyDefaultNotificationSettings || binder.hasNotificationLevel()) {
                if (binder == null) {
                    Log.w("LocalBoardUtils", "queryBinder: invalid board id!");
                } else if (binder.hasNotificationLevel()) {
                    Log.d("LocalBoardUtils", "queryBinder: set notification level manually");
                }
                onDone.run();
            } else {
                interactor.applyDefaultNotificationSettings(binder, new NotificationSettingsCallback(this, onDone));
            }
        };
        if (binder != null) {
            BinderMember memberObj = null;
            List<BinderMember> members = binder.getInnerBinder().getMembers();
            // Takes the first member not flagged as myself. If the list is empty or holds only the
            // current user, memberObj stays null and the relation lookup is skipped.
            for (BinderMember member : members) {
                if (!member.isMyself()) {
                    memberObj = member;
                    break;
                }
            }
            if (memberObj != null) {
                LocalBoardUtils.queryMyRelationBinder(memberObj, new Interactor.Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder relationBinder) {
                        if (relationBinder != null) {
                            String boardId = relationBinder.getBinderId();
                            Log.d("LocalBoardUtils", "syncLocalBoard: chat {} already existing.", boardId);
                            // The existing chat's id goes into the request before finish runs.
                            request.addDataItem("board_id", relationBinder.getBinderId());
                        }
                        finish.run();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e("LocalBoardUtils", "findExistPrivateChat: errorCode={}, message={}", errorCode, message);
                        // A failed relation lookup is logged but does not stop the flow, and the
                        // request gets no board_id.
                        finish.run();
                    }
                });
            } else {
                finish.run();
            }
        } else {
            finish.run();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("LocalBoardUtils", "queryBinder: errorCode={}, message={}", errorCode, message);
        // A failed binder query skips both the relation lookup and the notification defaults.
        onDone.run();
    }
}
