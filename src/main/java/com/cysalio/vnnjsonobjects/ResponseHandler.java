/*
 * Base for handlers that ResponseParser selects by getKey and feeds the matching reply value
 * through handle.
 */
package com.cysalio.vnnjsonobjects;

import com.google.gson.JsonElement;

public abstract class ResponseHandler {

     abstract String getKey();

     abstract void handle(JsonElement json);
}
