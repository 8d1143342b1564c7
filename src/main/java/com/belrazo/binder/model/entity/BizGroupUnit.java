/*
 * An organisation unit whose id, name, parent and order come from stored properties. Its children
 * are loaded from the server with a RETRIEVE_LIST request for org_units and kept in one list owned
 * by this unit, which is reused across calls.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BizGroupUnit extends EntityBase {

    private List<BizGroupUnit> subUnits;

    /**
     * Linear search by id over the cached children; an unset or empty list gives null.
     */
    private BizGroupUnit findSubUnit(String unitId) {
        if (subUnits == null || subUnits.isEmpty()) {
            return null;
        }

        for (BizGroupUnit unit : subUnits) {
            if (Objects.equals(unit.getId(), unitId)) {
                return unit;
            }
        }

        return null;
    }

    public String getUnitId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Merges the server list into the existing children: ids already present keep their instance
     * and new ids are appended, so repeated calls do not duplicate units. Units missing from a
     * later response stay in the list, and the same list object is returned each time.
     */
    public List<BizGroupUnit> getSubUnits() {
        if (subUnits == null) {
            subUnits = new ArrayList<>();
        }

        // Load a new list from server
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(super.getObjectId());
        request.setItemId(super.getId());
        request.addDataItem("property", "org_units");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String errMsg) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        List<JsonResponseData> unitDatas = data.datasWithKey("org_units");
                        for (JsonResponseData json : unitDatas) {
                            String unitId = json.stringValueWithKey("id");
                            BizGroupUnit unit = findSubUnit(unitId);
                            if (unit == null) {
                                unit = new BizGroupUnit();
                                unit.setObjectId(getObjectId());
                                unit.setId(unitId);
                                subUnits.add(unit);
                            }
                        }
                    }
                }
            }
        });
        return subUnits;
    }

    /**
     * Builds a new unit on every call from the parent property, without checking whether that
     * property is empty.
     */
    public BizGroupUnit getParent() {
        String parentId = super.getProperty("parent");
        BizGroupUnit unit = new BizGroupUnit();
        unit.setObjectId(getObjectId());
        unit.setId(parentId);

        return unit;
    }

    /**
     * A missing order number yields Float.MAX_VALUE, larger than any finite stored value.
     */
    public float getOrderNumber() {
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}
