// Stand-in for org.xbrl.eureka.dto.TopicTypeQueryRequest, a class of a library no registry serves; called members only.
package org.xbrl.eureka.dto;

public class TopicTypeQueryRequest {
}
