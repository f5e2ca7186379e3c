/*
 * Serves agent API calls: each GET or POST goes through handle, which reads the request into one
 * JsonObject, finds the @Api method named by the method parameter and runs it. A method that takes
 * a Command gets a new one built by reflection and bound to that object, with its @Validation
 * fields filled and required, then validated before the call. Any exception along the way becomes
 * a JsonResponse with worked false and the cause's message, so callers always get JSON back.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.ElnotoJson;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Agent API servlet: a call is POST (or GET) <controller>?method=<name> and runs the public @Api method of
 * that name. Its one optional parameter, a Command, is built from the request's JSON object: the JSON body,
 * or the request parameters when there is none. The reply is the returned ElnotoJson, or a failed
 * JsonResponse carrying the reason.
 */
public abstract class Controller extends HttpServlet {

	private static final Logger LOG = Logger.getLogger(Controller.class);

	/**
	 * Runtime retention lets findApi see the mark through reflection; only public methods that
	 * carry it can be called.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface Api {
	}

	/**
	 * On a Command field: a required request property, bound by name. On a Command method: it must
	 * return non-null.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD, ElementType.METHOD })
	public @interface Validation {
	}

	/**
	 * A subclass needs a no-arg constructor of any visibility; run builds a new one per call, so a
	 * Command holds one request's state.
	 */
	public static class Command<T extends ElnotoJson> {
		/**
		 * The request as an instance of T (see requestType), wrapping the same JsonObject that
		 * getParameter reads.
		 */
		protected T validatedRequest;
		protected Logger log = Logger.getLogger(getClass());
		private JsonObject request;

		protected String getParameter(String name) {
			JsonElement value = request.get(name);
			// A missing property and a JSON null both give null; a nested object as the value
			// makes getAsString throw.
			return value == null || value.isJsonNull() ? null : value.getAsString();
		}

		/** Checks the @Validation methods; overrides call it first. */
		public void validate() {
			// Walks from the concrete class up to, but not including, Command, and checks private
			// methods too.
			for (Class<?> c = getClass(); c != Command.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(Validation.class) && invoke(method) == null) {
						throw new IllegalArgumentException("Invalid request: " + method.getName());
					}
				}
			}
		}

		private Object invoke(Method method) {
			try {
				method.setAccessible(true);
				return method.invoke(this);
			} catch (InvocationTargetException e) {
				// An exception thrown by a check becomes an IllegalArgumentException with that
				// cause, and its message reaches the client through handle.
				throw new IllegalArgumentException("Invalid request: " + method.getName() + ": " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings("unchecked")
		private void bind(JsonObject request) throws IllegalAccessException {
			this.request = request;
			// validatedRequest wraps the same request object, so a change made through either is
			// seen by both.
			validatedRequest = (T) ElnotoJson.create(requestType(getClass()), request);
			for (Class<?> c = getClass(); c != Command.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Validation.class)) {
						field.setAccessible(true);
						// Each annotated field is required: a missing or null property stops
						// binding with IllegalArgumentException before validate runs.
						field.set(this, convert(request.get(field.getName()), field));
					}
				}
			}
		}

		private static Object convert(JsonElement value, Field field) {
			if (value == null || value.isJsonNull()) {
				throw new IllegalArgumentException("Missing parameter: " + field.getName());
			}
			if (field.getType() == KeyStore.PasswordProtection.class) {
				return new KeyStore.PasswordProtection(value.getAsString().toCharArray());
			}
			try {
				// String, numbers and booleans (also from text)
				return GsonUtils.getBasicGson().fromJson(value, field.getGenericType());
			} catch (JsonParseException e) {
				// Example: {"count":"x"} bound to an int field named count fails here as "Invalid
				// parameter: count".
				throw new IllegalArgumentException("Invalid parameter: " + field.getName(), e);
			}
		}

		/** The type argument T given on the way up to Command; ElnotoJson when raw or not a class. */
		private static Class<? extends ElnotoJson> requestType(Class<?> type) {
			Class<?> c = type;
			// Stops at the direct subclass of Command. Example: IoTDeviceCommand climbs to
			// MultiAddCommand, whose superclass is Command<ElnotoJson>, so the result is
			// ElnotoJson.
			while (c != Command.class && c.getSuperclass() != Command.class) {
				c = c.getSuperclass();
			}
			Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					return ((Class<?>) argument).asSubclass(ElnotoJson.class);
				}
			}
			return ElnotoJson.class;
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String name = null;
		ElnotoJson reply;
		try {
			// Set before any parameter or body is read; otherwise the container decodes them with
			// its own default.
			if (request.getCharacterEncoding() == null) {
				request.setCharacterEncoding("UTF-8");
			}
			JsonObject object = readRequest(request);
			name = request.getParameter("method");
			reply = run(findApi(name), object);
		} catch (Exception e) {
			// Method.invoke wraps what the API method threw, and the client is told the inner
			// cause.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			LOG.warn("API call " + getClass().getSimpleName() + "." + name + " failed", cause);
			JsonResponse failed = new JsonResponse();
			// A cause with no message, such as a NullPointerException, is reported by its
			// toString.
			failed.setError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
			reply = failed;
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		// Errors go in the JSON body and no HTTP status is set here; ElnotoJson.toString adds the
		// reply's class name as "type".
		response.getWriter().print(reply);
	}

	private static JsonObject readRequest(HttpServletRequest request) throws IOException {
		String contentType = request.getContentType();
		if (contentType != null && contentType.startsWith("application/json")) {
			String body = request.getReader().lines().collect(Collectors.joining("\n"));
			// An empty or blank JSON body falls back to the request parameters; a body that is not
			// a JSON object throws and ends as a failed reply.
			if (!body.trim().isEmpty()) {
				return JsonParser.parseString(body).getAsJsonObject();
			}
		}
		JsonObject object = new JsonObject();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			String[] values = parameter.getValue();
			// Example: ?method=list&id=1&id=2 gives {"method":"list","id":["1","2"]}; the method
			// parameter is itself part of the object.
			if (values.length == 1) {
				object.addProperty(parameter.getKey(), values[0]);
			} else {
				JsonArray array = new JsonArray();
				for (String value : values) {
					array.add(value);
				}
				object.add(parameter.getKey(), array);
			}
		}
		return object;
	}

	private Method findApi(String name) {
		// getMethods sees only public methods, inherited ones included; when one name has
		// overloads, the first one returned is used.
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(Api.class)) {
				return method;
			}
		}
		throw new IllegalArgumentException("Unknown method: " + name);
	}

	private ElnotoJson run(Method api, JsonObject object) throws ReflectiveOperationException {
		Class<?>[] parameters = api.getParameterTypes();
		if (parameters.length == 0) {
			return (ElnotoJson) api.invoke(this);
		}
		if (parameters.length > 1 || !Command.class.isAssignableFrom(parameters[0])) {
			throw new IllegalStateException("Not an API method: " + api.getName());
		}
		Constructor<?> constructor = parameters[0].getDeclaredConstructor();
		constructor.setAccessible(true);
		Command<?> command = (Command<?>) constructor.newInstance();
		// bind must come first, because the @Validation fields and the validatedRequest that the
		// checks read are set there.
		command.bind(object);
		command.validate();
		return (ElnotoJson) api.invoke(this, command);
	}
}
