package com.ca.endevor.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * The JSON reply of the REST service (format in src/main/wsdl/wire-format.md):
 * {"returnCode":"0000","reasonCode":"0000","messages":[..],"data":[..]}, plus "passTicket" and
 * "tokenValidFor" in the auth reply. A reply that is null, empty or has no return code counts as
 * "1000"; one that is not JSON keeps its text as the message.
 */
public class ProcessedActionResponse extends ActionResponse {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JsonNode reply;

	public ProcessedActionResponse(String json) {
		this(parse(json));
	}

	private ProcessedActionResponse(JsonNode reply) {
		super(reply.hasNonNull("returnCode") ? reply.get("returnCode").asText() : "1000", messages(reply));
		this.reply = reply;
	}

	/**
	 * A reply known only by its HTTP status: the status code is the return code, the reason phrase
	 * the message.
	 */
	public ProcessedActionResponse(Response.StatusType status) {
		super(Integer.toString(status.getStatusCode()), Collections.singletonList(status.getReasonPhrase()));
		this.reply = MissingNode.getInstance();
	}

	private static JsonNode parse(String json) {
		if (json == null || json.isBlank()) {
			return MissingNode.getInstance();
		}
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			return MAPPER.createObjectNode().set("messages", MAPPER.createArrayNode().add(json));
		}
	}

	private static List<String> messages(JsonNode reply) {
		List<String> messages = new ArrayList<String>();
		for (JsonNode message : reply.path("messages")) {
			messages.add(message.asText());
		}
		return messages;
	}

	private String text(String key) {
		return reply.hasNonNull(key) ? reply.get(key).asText() : null;
	}

	public String getPassTicket() {
		return text("passTicket");
	}

	public String getTokenValidFor() {
		return text("tokenValidFor");
	}

	/**
	 * The "data" records as beans of the given class (keys are bean property names); empty when
	 * there are none.
	 */
	public <T> ArrayList<T> getProcessedData(Class<T> type) {
		ArrayList<T> data = new ArrayList<T>();
		for (JsonNode item : reply.path("data")) {
			data.add(MAPPER.convertValue(item, type));
		}
		return data;
	}
}
