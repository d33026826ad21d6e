/*
 * Posts the teen mode flag and reports whether it was accepted. A response without a code counts
 * as success; otherwise only codes 0 and 200 do, and any exception gives false.
 */
package com.example.caiyi.repository;

import com.example.caiyi.network.ApiClient;
import com.google.gson.JsonObject;

public class TeenModeRepository {

    public boolean updateTeenMode(boolean enabled) {
        try {
            String body = "{\"enabled\":" + enabled + "}";
            JsonObject response = ApiClient.post("/api/app/teen-mode/update", body);
            if (!response.has("code")) {
                return true;
            }
            int code = response.get("code").getAsInt();
            return code == 0 || code == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
