package com.belrazo.binder.model.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Binder checks and lookups shared by the core managers and the interactors.
 */
public final class CoreSdkUtils {
    private static final String TAG = "CoreSdkUtils";

    private CoreSdkUtils() {
    }

    /**
     * A subscription board that is not an ACD or service-request board.
     */
    public static boolean isGenericSubscriptionBoard(@NonNull UserBinder binder) {
        return binder.isSubscription() && !binder.isACD() && !binder.isSR();
    }

    /**
     * The user's default notification settings apply to binders, not to meets, which follow the
     * meet notification level. A null binder gives false.
     */
    public static boolean canApplyDefaultNotificationSettings(@Nullable UserBinder binder) {
        return binder != null && !binder.isMeet();
    }

    /**
     * Looks up the userboard of binderId in the board list of userId, or of the current user when
     * userId is empty. The callback gets null when nothing matched.
     */
    public static void queryWithBinderId(@NonNull String binderId, @Nullable String userId,
                                         Interactor.Callback<UserBinder> callback) {
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        final String ownerId = TextUtils.isEmpty(userId) ? sdk.getUserId() : userId;
        JsonRequest req = new JsonRequest("QUERY_USERBOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(ownerId);
        req.addDataItem("only_query_from_local", Boolean.FALSE);
        req.addDataItem("board_ids", Collections.singletonList(binderId));
        Log.d(TAG, "queryWithBinderId, req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "queryWithBinderId, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
                return;
            }
            UserBinder binder = null;
            JsonResponseData datas = resp.getDatas();
            List<JsonResponseData> items = datas != null ? datas.datasWithKey("boards") : null;
            if (items != null) {
                for (JsonResponseData item : items) {
                    String itemId = item.stringValueWithKey("item_id");
                    if (!TextUtils.isEmpty(itemId)) {
                        binder = new UserBinder(ownerId, itemId);
                        break;
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(binder);
            }
        });
    }
}
