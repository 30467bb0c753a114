/*
 * An empty marker interface that bounds which payload types a Response may carry.
 */
package com.obvavik.ai.client.bedrock.model;

public interface SuccessfulResponse {
}
