/*
 * Holds the state of one content control being checked: its text and title, the old and new
 * values, the matched fact, message level, flags and the mapping item.
 */
package net.obsavex.cloud.html.validation;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;

import org.xbrl.word.template.mapping.MapItemType;

public class ContentOutControlInfo
{
    public boolean IsDiff;

    String text;
    String title;
    public Fact TargetFact ;
    
    MsgLevel level;
    boolean flagged;
    boolean richFormat;
    /** The control's text and the differing text of its cell. */
    String oldValue, newValue;
    /**
     * Clears every field so the instance can be reused; level goes back to Warning rather than
     * null, and Mapping is left unchanged.
     */
    void reset()
    {
        this.text = null;
        this.title = null;
        this.richFormat = false;
        this.oldValue = null;
        this.newValue = null;
        this.TargetFact = null;
        this.IsDiff = false;
        this.level = MsgLevel.Warning;
        this.flagged = false;
    }

    protected MapItemType Mapping;

    public MapItemType getMapping()
    {
        return Mapping;
    }

    public void setMapping(MapItemType value)
    {
        Mapping = value;
    }
}
