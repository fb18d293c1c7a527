/*
 * Declares a Retrofit API for listing, creating and replacing webhook subscriptions, along with
 * the Jackson-mapped types that carry them. getSubscriptions returns a Subscriptions wrapper.
 * createSubscription and replaceSubscription send a Subscription as the JSON body and return the
 * Subscription read back from the response. A Subscription nests PublisherInputs and
 * ConsumerInputs, which Jackson builds through their annotated constructors. replaceSubscription
 * puts the given id into the request path, so a caller needs the id of an existing subscription,
 * for example one read from getSubscriptions.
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

/**
 * Service interface for TFS subscription REST API calls.
 */
public interface ISubscriptionRestClient extends IRetrofitApi {

	/** Object returned when querying all existing subscription. */
	class Subscriptions {

		/**
		 * The list is read from the JSON property "value" rather than from the field name, so
		 * renaming the field does not change the mapping.
		 */
		@JsonProperty("value")
		private List<Subscription> values;

		public List<Subscription> getValues() {
			return values;
		}
	}

	/** Subscription entity. */
	class Subscription {

		/**
		 * id is the only field that is neither final nor a constructor parameter, so Jackson sets
		 * it after construction; a Subscription built in code keeps a null id until it is
		 * assigned.
		 */
		@JsonProperty
		public String id;

		@JsonProperty
		public final String status;

		@JsonProperty
		public final String publisherId;

		@JsonProperty
		public final String eventType;

		@JsonProperty
		public final String resourceVersion;

		@JsonProperty
		public final String consumerId;

		@JsonProperty
		public final String consumerActionId;

		@JsonProperty
		public final PublisherInputs publisherInputs;

		@JsonProperty
		public final ConsumerInputs consumerInputs;

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public Subscription(@JsonProperty String status, @JsonProperty String publisherId,
				@JsonProperty String eventType, @JsonProperty String resourceVersion,
				@JsonProperty String consumerId, @JsonProperty String consumerActionId,
				@JsonProperty PublisherInputs publisherInputs, @JsonProperty ConsumerInputs consumerInputs) {
			this.status = status;
			this.publisherId = publisherId;
			this.eventType = eventType;
			this.resourceVersion = resourceVersion;
			this.consumerId = consumerId;
			this.consumerActionId = consumerActionId;
			this.publisherInputs = publisherInputs;
			this.consumerInputs = consumerInputs;
		}

		/**
		 * Checks if this subscription enabled.
		 */
		public boolean isEnabled() {
			// The comparison is exact and case-sensitive, so a null status or a value such as
			// "Enabled" gives false.
			return "enabled".equals(status);
		}

	}

	/** Inputs involved for source/publisher. */
	class PublisherInputs {

		/**
		 * Read and written under the JSON name "repository", which matches the constructor
		 * parameter.
		 */
		@JsonProperty("repository")
		public final String repositoryId;

		@JsonProperty
		public final String projectId;

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public PublisherInputs(@JsonProperty("repository") String repositoryId, @JsonProperty String projectId) {
			this.repositoryId = repositoryId;
			this.projectId = projectId;
		}
	}

	/** Inputs involved for consumer. */
	class ConsumerInputs {

		@JsonProperty
		public final String url;

		/** Constructor used by Jackson to deserialize objects */
		@JsonCreator
		public ConsumerInputs(@JsonProperty String url) {
			this.url = url;
		}
	}

	/** Gets all subscriptions. */
	@GET("_apis/hooks/subscriptions?api-version=5.0")
	Subscriptions getSubscriptions() throws ServiceCallException;

	/** Creating a new subscription. */
	@POST("_apis/hooks/subscriptions?api-version=5.0")
	@Headers("Content-Type: application/json")
	Subscription createSubscription(
			@Body Subscription subscription) throws ServiceCallException;

	/** Replacing existing subscription. */
	@PUT("_apis/hooks/subscriptions/{subscriptionId}?api-version=5.0")
	@Headers("Content-Type: application/json")
	Subscription replaceSubscription(
			@Path(value = "subscriptionId") String subscriptionId,
			@Body Subscription subscription) throws ServiceCallException;
}
