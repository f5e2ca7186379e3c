package com.cysalio.vnnjsonobjects;

import com.google.gson.JsonElement;

/**
 * Registered for the "update" key; handle does nothing with the payload.
 */
public class UpdateResponseHandler extends ResponseHandler {
    @Override
    String getKey() {
        return "update";
    }

    @Override
    void handle(JsonElement json) {
        //ToDo: Parse update json, savedto session?
    }
}
