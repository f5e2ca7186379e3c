/*
 * Holds a call's outcome: a new reply starts with worked true, and each setError overload sets it
 * false with a message and optional details.
 */
package com.elnoto.api.json;

import com.google.gson.JsonElement;

/**
 * Reply of an API call: "worked" (true until an error is set), "message" and "details".
 */
public class JsonResponse extends ElnotoJson
{
    private static final String WORKED = "worked";
    private static final String MESSAGE = "message";
    private static final String DETAILS = "details";

    public JsonResponse()
    {
        addProperty(WORKED, true);
    }

    public boolean getWorked()
    {
        // A reply built by ElnotoJson.create wraps the received object, not the one this
        // constructor filled, so a missing "worked" is read as success.
        return !has(WORKED) || get(WORKED).getAsBoolean();
    }

    public String getMessage()
    {
        JsonElement message = get(MESSAGE);
        return message == null || message.isJsonNull() ? null : message.getAsString();
    }

    public void setError(String message)
    {
        addProperty(WORKED, false);
        addProperty(MESSAGE, message);
    }

    public void setError(String message, String details)
    {
        setError(message);
        addProperty(DETAILS, details);
    }

    public void setError(String message, Exception e)
    {
        setError(message, e.toString());
    }

    public void rethrowException() throws Exception
    {
        if (!getWorked()) {
            // Only the message is kept; the details are not part of the thrown exception.
            throw new IllegalStateException(getMessage());
        }
    }
}
