/*
 * Gives IBuilder implementations two lookups of a content control, by title or by value, each
 * calling getContentControl with null as its second argument.
 */
package net.obsavex.cloud.html.validation;

import org.xbrl.word.report.IBuilder;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WordDocument;

public abstract class BaseBuilder implements IBuilder
{
    public IContentControl getContentControl(WordDocument sheet, String title)
    {
        return sheet.getContentControl(title, null);
    }

    public IContentControl getRange(IWordDocument wb, String value)
    {
        return wb.getContentControl(value, null);
    }
}
