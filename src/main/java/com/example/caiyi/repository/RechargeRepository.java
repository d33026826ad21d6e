/*
 * Loads coin recharge packages and places recharge orders through ApiClient. getPlans turns the
 * response data into RechargePlan objects, accepting several list wrappers and several key names
 * per field. recharge posts the chosen package, channel and remark and reports success as a
 * boolean. Neither method throws; failures become null or false.
 */
package com.example.caiyi.repository;

import android.content.Context;

import com.example.caiyi.model.RechargePlan;
import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class RechargeRepository {

    public List<RechargePlan> getPlans(Context context) {
        try {
            JsonObject response = ApiClient.get("/api/app/coin/packages", null);
            // A refused or failed request gives null, which the caller tells apart from no plans.
            if (!success(response)) {
                return null;
            }
            return parsePlans(listOf(response.get("data")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The body is built with JsonObject, so quotes or backslashes in payChannel or remark are
     * escaped by Gson. A failed code or any exception gives false.
     */
    public boolean recharge(int packageId, String payChannel, String remark) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("packageId", packageId);
            body.addProperty("payChannel", payChannel);
            body.addProperty("remark", remark);

            JsonObject response = ApiClient.post("/api/app/coin/recharge", body.toString());
            return success(response);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A non-object element makes getAsJsonObject throw; that reaches getPlans' catch and turns the
     * whole result into null. Each field tries its keys in order and ends at 0, so
     * {"packageId":3,"coins":600} gives id 3, coin 600 and price 0.
     */
    private List<RechargePlan> parsePlans(JsonArray array) {
        List<RechargePlan> plans = new ArrayList<>();
        if (array == null) {
            return plans;
        }
        for (JsonElement element : array) {
            JsonObject obj = element.getAsJsonObject();
            RechargePlan plan = new RechargePlan();
            plan.id = intValue(obj, "id", "packageId");
            plan.coin = intValue(obj, "coin", "coinAmount", "coins");
            plan.price = intValue(obj, "price", "priceYuan", "amount");
            plans.add(plan);
        }
        return plans;
    }

    // Returns the first key's value that parses as an int, or 0
    private int intValue(JsonObject json, String... keys) {
        // A value that fails to parse, such as "abc", moves on to the next key instead of ending
        // the search.
        for (String key : keys) {
            try {
                if (json != null && json.has(key) && !json.get(key).isJsonNull()) {
                    return json.get(key).getAsInt();
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Besides a bare array, data may wrap the array under list, records, rows or items, tried in
     * that order.
     */
    private JsonArray listOf(JsonElement data) {
        if (data == null || data.isJsonNull()) {
            return new JsonArray();
        }
        if (data.isJsonArray()) {
            return data.getAsJsonArray();
        }
        if (data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            if (obj.has("list") && obj.get("list").isJsonArray()) {
                return obj.getAsJsonArray("list");
            }
            if (obj.has("records") && obj.get("records").isJsonArray()) {
                return obj.getAsJsonArray("records");
            }
            if (obj.has("rows") && obj.get("rows").isJsonArray()) {
                return obj.getAsJsonArray("rows");
            }
            if (obj.has("items") && obj.get("items").isJsonArray()) {
                return obj.getAsJsonArray("items");
            }
        }
        return new JsonArray();
    }

    // A missing code counts as success; the code may be sent as a number or a string
    private boolean success(JsonObject response) {
        // Accepted codes are 0, 200 and 20000.
        if (response == null || !response.has("code") || response.get("code").isJsonNull()) {
            return true;
        }
        try {
            int code = response.get("code").getAsInt();
            return code == 0 || code == 200 || code == 20000;
        } catch (Exception e) {
            String code = response.get("code").getAsString();
            return "0".equals(code) || "200".equals(code) || "20000".equals(code);
        }
    }
}
