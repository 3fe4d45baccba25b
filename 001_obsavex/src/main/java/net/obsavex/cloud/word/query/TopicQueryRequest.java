/*
 * Declares no members beyond those inherited from QueryRequest.
 */
package net.obsavex.cloud.word.query;

public class TopicQueryRequest extends QueryRequest {
}
