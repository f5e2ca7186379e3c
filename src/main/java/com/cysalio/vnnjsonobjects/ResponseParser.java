/*
 * Sends each top-level field of a cloud reply to the handler registered for that field name. After
 * injection, init puts every ResponseHandler bean into a static map keyed by getKey. parse reads
 * the message text and calls handle on each field that has a handler, and it ignores the rest. A
 * reply that is not a JSON object is only logged.
 */
package com.cysalio.vnnjsonobjects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class ResponseParser {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ResponseParser.class.getName());

    /**
     * Static, so every instance shares it. If two handlers return the same key, the one iterated
     * later replaces the other.
     */
    private static final Map<String, ResponseHandler> HANDLERS = new HashMap<String, ResponseHandler>();

    @Inject
    @Any
    Instance<ResponseHandler> handlers;

    /**
     * Runs once after injection, so parse can only find handlers after this has filled the map.
     */
    @PostConstruct
    private void init(){
        for(ResponseHandler handler : handlers){
            HANDLERS.put(handler.getKey(), handler);
        }
    }
    
	public void parse(String message) {
        // Malformed text makes JsonParser throw JsonSyntaxException, which reaches the caller of
        // parse.
        JsonElement _json = new JsonParser().parse(message);
        if(!_json.isJsonObject()){
            log.warn("Response JSON structure invalid");
        }else{
            JsonObject json = (JsonObject) _json;
            log.debug("Parsing Cloud Response - " + _json);
            // Handlers run one after another on the calling thread, in the reply's field order,
            // and an exception in one stops the ones after it.
            for(Map.Entry<String, JsonElement> entry : json.entrySet()){
                if(HANDLERS.containsKey(entry.getKey())){
                    HANDLERS.get(entry.getKey()).handle(entry.getValue());
                }
            }
        }

	}
}
