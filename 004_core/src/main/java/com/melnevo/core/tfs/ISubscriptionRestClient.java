/*
 * Declares a Retrofit interface for listing, creating and replacing hook subscriptions over HTTP,
 * along with the Jackson-mapped classes it exchanges. getSubscriptions returns a Subscriptions
 * wrapper whose list comes from the JSON "value" field. createSubscription and replaceSubscription
 * send a Subscription as a JSON body and return the Subscription the server sends back. Each
 * Subscription nests PublisherInputs and ConsumerInputs, all built through @JsonCreator
 * constructors.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ISubscriptionRestClient extends IRetrofitApi {

	/**
	 * The path has no leading slash, so Retrofit resolves it against the configured base URL and
	 * keeps any path prefix that URL carries.
	 */
	@GET("_apis/hooks/subscriptions?api-version=5.0")
	Subscriptions getSubscriptions() throws ServiceCallException;

	@POST("_apis/hooks/subscriptions?api-version=5.0")
	@Headers({ "Content-Type: application/json" })
	Subscription createSubscription(@Body Subscription subscription) throws ServiceCallException;

	/**
	 * Retrofit substitutes subscriptionId into the {subscriptionId} placeholder, URL-encoding it.
	 */
	@PUT("_apis/hooks/subscriptions/{subscriptionId}?api-version=5.0")
	@Headers({ "Content-Type: application/json" })
	Subscription replaceSubscription(@Path("subscriptionId") String subscriptionId, @Body Subscription subscription) throws ServiceCallException;

	class Subscriptions {
		/**
		 * Jackson fills this private field through the annotation; it stays null if the response
		 * has no "value" key, so getValues can return null.
		 */
		@JsonProperty("value")
		private List<Subscription> values;

		public List<Subscription> getValues() {
			return values;
		}
	}

	class Subscription {
		/**
		 * This is the only mutable field and is not a constructor parameter, so Jackson sets it
		 * after construction; a Subscription built in code has a null id until the server returns
		 * one.
		 */
		@JsonProperty("id")
		public String id;
		@JsonProperty("status")
		public final String status;
		@JsonProperty("publisherId")
		public final String publisherId;
		@JsonProperty("eventType")
		public final String eventType;
		@JsonProperty("resourceVersion")
		public final String resourceVersion;
		@JsonProperty("consumerId")
		public final String consumerId;
		@JsonProperty("consumerActionId")
		public final String consumerActionId;
		@JsonProperty("publisherInputs")
		public final PublisherInputs publisherInputs;
		@JsonProperty("consumerInputs")
		public final ConsumerInputs consumerInputs;

		@JsonCreator
		public Subscription(@JsonProperty("status") String status, @JsonProperty("publisherId") String publisherId,
				@JsonProperty("eventType") String eventType, @JsonProperty("resourceVersion") String resourceVersion,
				@JsonProperty("consumerId") String consumerId,
				@JsonProperty("consumerActionId") String consumerActionId,
				@JsonProperty("publisherInputs") PublisherInputs publisherInputs,
				@JsonProperty("consumerInputs") ConsumerInputs consumerInputs) {
			this.status = status;
			this.publisherId = publisherId;
			this.eventType = eventType;
			this.resourceVersion = resourceVersion;
			this.consumerId = consumerId;
			this.consumerActionId = consumerActionId;
			this.publisherInputs = publisherInputs;
			this.consumerInputs = consumerInputs;
		}

		/** Returns whether this subscription is active. */
		public boolean isEnabled() {
			// Only the exact lowercase "enabled" counts; calling equals on the literal makes a
			// null status yield false instead of throwing.
			return "enabled".equals(status);
		}
	}

	class PublisherInputs {
		/**
		 * The Java name repositoryId maps to the JSON key "repository".
		 */
		@JsonProperty("repository")
		public final String repositoryId;
		@JsonProperty("projectId")
		public final String projectId;

		@JsonCreator
		public PublisherInputs(@JsonProperty("repository") String repositoryId,
				@JsonProperty("projectId") String projectId) {
			this.repositoryId = repositoryId;
			this.projectId = projectId;
		}
	}

	class ConsumerInputs {
		@JsonProperty("url")
		public final String url;

		@JsonCreator
		public ConsumerInputs(@JsonProperty("url") String url) {
			this.url = url;
		}
	}
}
