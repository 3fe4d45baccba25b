/*
 * Contract exposing three string accessors: an id, a name and a main account id.
 */
package net.obsavex.cloud.word.model.report;

public interface OrgBase {
    String getId();
    String getName();
    public String getMainAccId();
}
