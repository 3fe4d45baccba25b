/*
 * Describes one table column with its name, title, data type, and whether it is visible and
 * read-only.
 */
package net.obsavex.cloud.word.model.xdb.review;

public class RevTableColumn {

    private String name;
    private String title;
    private String dataType;
    /**
     * Columns start visible unless setVisible(false) is called. readOnly keeps Java's default of
     * false.
     */
    private boolean visible = true;
    private boolean readOnly;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

}
