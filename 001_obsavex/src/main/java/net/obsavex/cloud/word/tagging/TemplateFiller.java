/*
 * Tags a target Word table by matching it against a template table whose cells already carry
 * content controls bound to mapping items. fill stores both tables and, when the template's
 * DocumentMapping has items, runs fillMappedDocument. That method builds cellGrid from the
 * template table (bindings) and bindingGrid from the target table (context), then scores candidate
 * target cells for each mapped template cell from the labels to its left and above it. It then
 * narrows ties, assigns tuple rows, wraps the chosen target cells or rows in new content controls
 * of document, and finally tags the unit and currency text in a paragraph just before the table.
 * Both grids live only for one fill call, and trimWhitespace reuses one buffer field, so calls on
 * one instance must not overlap.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.validation.XbrlBuilderBase;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.XdmHelper;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * Holds the state of one fill pass; it is built with the target document that receives new
 * controls and the template document whose template, mapping and controls drive the match.
 */
class TemplateFiller {
    /**
     * Target table being tagged; its logic rows feed bindingGrid and receive the new controls.
     */
    private TemplateBoundTable context;
    /**
     * Template table; its table field is both the search scope of findControl and the source of
     * cellGrid.
     */
    private BindingTable bindings;
    private DocumentMapping mapping;
    private XmtTemplate template;
    private Boolean flag;
    /**
     * Normalizes cell labels for both grids, so template and target texts are compared in the same
     * normalized form.
     */
    final LabelNameTable keywords = new LabelNameTable();
    /**
     * Receives and registers every content control this class creates.
     */
    private final WordDocument document;
    private final WordDocument templateDocument;
    /**
     * One TagRow per template logic row; a row stays null where the logic row is null, and a cell
     * stays null where it is empty and unmapped.
     */
    private TagSheet cellGrid;
    /**
     * One TableRow per target logic row, holding only cells with non-empty text.
     */
    private TableGrid bindingGrid;

    /**
     * Set once any collected mapping is a tuple; from then on, single item matches are written
     * back into bindingGrid so that tuple matching can skip those rows.
     */
    private boolean hasTuple;
    private List<MapTuple> tuples;
    /**
     * Scratch space of trimWhitespace, cleared at the start of each call.
     */
    private StringBuilder buffer = new StringBuilder();
    private static final Logger logger = LoggerFactory.getLogger(TemplateFiller.class);
    private StringBuilder textBuilder = new StringBuilder();

    /**
     * Does nothing unless both tables are given; otherwise the tables remain in the fields after
     * the call.
     */
    public void fill(TemplateBoundTable context, BindingTable bindings) {
        if (context == null || bindings == null) {
            return;
        }
        this.context = context;
        this.bindings = bindings;
        run();
    }

    /**
     * Caches the template and DocumentMapping of the template document; the mapping must not be
     * null, because fillIfMapped reads its items without a check.
     */
    TemplateFiller(WordDocument document, WordDocument templatedocument) {
        this.document = document;
        this.templateDocument = templatedocument;
        this.template = this.templateDocument.getTemplate();
        this.mapping = this.templateDocument.getMapping();

        // Registers one fixed label in keywords before any grid is built.
        keywords.add("实收资本（或股本）");
    }

    private void run() {
        fillIfMapped(this.context, this.bindings);
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    /**
     * Skips the whole pass when the mapping's item list is null or empty, so no grid is built and
     * no control is created.
     */
    private void fillIfMapped(TemplateBoundTable boundtable, BindingTable lb) {
        DocumentMapping mapping = this.mapping;
        if (mapping.getMapItems() == null || mapping.getMapItems().size() == 0) {
            return;
        }

        fillMappedDocument(boundtable, lb);
    }

    /**
     * Gathers the distinct unitRef and mulRef values of every mapped item in cellGrid, reading
     * mapInfo either as one IMapInfo or as a List of them, and then tags the unit paragraph.
     */
    private void fillUnitAndCurrency(TemplateBoundTable boundtable,
            BindingTable lb) {
        Set<String> units = new HashSet<String>();
        Set<String> multipliers = new HashSet<String>();
        for (int r = 0, len = this.cellGrid.rows.length; r < len; r++) {
            TagRow row = this.cellGrid.rows[r];
            for (int c = 0, len2 = row.cells.length; c < len2; c++) {
                CellMapping cellmapping = row.cells[c];
                if (cellmapping == null || cellmapping.mapInfo == null)
                    continue;
                Object mapinfoObj = cellmapping.mapInfo;
                // Only MapItemType entries carry unit and multiplier references; other IMapInfo
                // kinds add nothing.
                if (mapinfoObj instanceof IMapInfo) {
                    if (mapinfoObj instanceof MapItemType) {
                        MapItemType mapitem = (MapItemType) mapinfoObj;
                        String u = mapitem.getUnitRef();
                        if (!StringUtils.isEmpty(u)) {
                            units.add(u);
                        }
                        u = mapitem.getMulRef();
                        if (!StringUtils.isEmpty(u)) {
                            multipliers.add(u);
                        }
                    }
                } else if (mapinfoObj instanceof List<?>) {
                    List<Object> mapinfos = (List<Object>) mapinfoObj;
                    for (Object objMapItem : mapinfos) {
                        if (objMapItem instanceof MapItemType) {
                            MapItemType mapitem = (MapItemType) objMapItem;
                            String u = mapitem.getUnitRef();
                            if (!StringUtils.isEmpty(u)) {
                                units.add(u);
                            }
                            u = mapitem.getMulRef();
                            if (!StringUtils.isEmpty(u)) {
                                multipliers.add(u);
                            }
                        }
                    }
                }
            }// end for
        }// end for

        // Tags only when one of the sets holds exactly one value. Each non-empty set passes the
        // first value its iterator yields, even when it has several, and an empty set passes null.
        // Example: units {A} and multipliers {} pass A and null.
        if (units.size() == 1 || multipliers.size() == 1) {
            WdParagraph unitNode = findUnitParagraph(boundtable);
            if (unitNode != null) {
                bindUnitAndCurrency(unitNode,
                        units.size() > 0 ? units.iterator().next() : null,
                        multipliers.size() > 0 ? multipliers.iterator().next()
                                : null);
            }
        }// end if
    }

    /**
     * Extracts the value after the label 单位 and the value after 币种 from the paragraph text, then
     * wraps each found value in a control tagged with mulRef and unitRef respectively.
     */
    private void bindUnitAndCurrency(WdParagraph para, String unitRef,
            String mulRef) {
        String text = para.getInnerText();
        text = StringUtils.remove(text, " "); // 去除空格
        text = StringUtils.remove(text, "　"); // 去除全角空格
        int ui = text.indexOf("单位"), ci = text.indexOf("币种");
        // Picks the earlier of the two labels, treating a missing one as Integer.MAX_VALUE; if
        // neither occurs, the paragraph is left alone.
        int pos = Math.min(ui == -1 ? Integer.MAX_VALUE : ui,
                ci == -1 ? Integer.MAX_VALUE : ci);
        if (pos == Integer.MAX_VALUE) {
            return;
        }

        String u = null, c = null;
        // Text before the first label is dropped and colons of both widths are removed, so a value
        // starts right after its two-character label. Example: '单位：X币种：Y' becomes '单位X币种Y', with
        // ui 0 and ci 3, which gives u 'X' from substring(2, 3) and c 'Y' from substring(5).
        text = text.substring(pos);
        text = StringUtils.remove(text, '：');
        text = StringUtils.remove(text, ':');
        ui = text.indexOf("单位");
        ci = text.indexOf("币种");
        // Each value ends where the other label begins when that label follows it; otherwise it
        // runs to the end of the text.
        if (ui != -1) {
            if (ci > ui) {
                u = text.substring(ui + 2, ci);
            } else {
                u = text.substring(ui + 2);
            }
        }
        if (ci != -1) {
            if (ui > ci) {
                c = text.substring(ci + 2, ui);
            } else {
                c = text.substring(ci + 2);
            }
        }

        // Each wrap needs both a reference and a non-empty parsed value; the unit label's value is
        // tagged with the multiplier reference and the currency label's value with the unit
        // reference.
        if (!StringUtils.isEmpty(mulRef) && ui != -1
                && !StringUtils.isEmpty(u)) {
            wrapTextInControl(para, "单位", u, mulRef);
        }
        if (!StringUtils.isEmpty(unitRef) && ci != -1
                && !StringUtils.isEmpty(c)) {
            wrapTextInControl(para, "币种", c, unitRef);
        }
    }

    /**
     * Isolates the value text c in its own run and wraps that run in a new w:sdt whose w:tag
     * carries tagName, leaving the text before and after c in cloned runs on either side.
     */
    private void wrapTextInControl(WdParagraph para, final String label,
            final String c, String tagName) {
        XdmDocument doc = para.getOwnerDocument();
        XdmElement pByRun = null;
        // 检查文本是否跨多Run, 如果是将多个R合并
        boolean normalized = "true"
                .equals(para.getAttributeValue("normalized"));
        // Returns early when a control already in the paragraph holds exactly c, so a repeated
        // call does not wrap the same value again.
        boolean flag = false;
        for (XdmElement sdt : XdmHelper.getElementsByTagName(para,
                WordDocument.sdt)) {
            if (StringUtils.equals(c, sdt.getInnerText())) {
                flag = true;
                break;
            }
        }
        if (flag) {
            return;
        }

        List<XdmElement> rx = XdmHelper.getElementsByTagName(para,
                WordDocument.r);
        // On the first call for a paragraph, its runs are merged into the first run so that a
        // value split over several runs can be found. The normalized attribute then keeps later
        // calls, such as the currency pass after the unit pass, from merging again.
        if (!normalized) {
            if (rx == null || rx.size() == 0) {
                return;
            }
            if (rx.size() > 1) {
                pByRun = rx.get(0);
                // Creates a w:t in the first run when it has none, so that the appended texts have
                // a target.
                XdmElement t = pByRun.element(WordDocument.t);
                if (t == null) {
                    t = doc.createElement("w", "t",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    pByRun.appendChild(t);
                }
                for (int i = 1; i < rx.size(); i++) {
                    t.appendText(rx.get(i).getInnerText());
                    para.removeChild((XdmNode) rx.get(i));
                }
                // xml:space preserve keeps the leading and trailing spaces of the merged text,
                // which WordprocessingML readers may otherwise drop.
                t.setAttribute(WordDocument.xmlSpace, "preserve");
            }

            para.setAttribute("normalized", "true");
            // Runs are read again because the merge removed all but the first.
            rx = XdmHelper.getElementsByTagName(para, WordDocument.r);
        }// end if

        for (XdmElement p : rx) {
            String varText = p.getInnerText();
            // Only a run holding both the label and the value is split. After the unit pass, the
            // currency label and its value sit in the right-hand clone, so the second call finds
            // them there.
            if (varText.contains(label) && varText.contains(c)) {// 包含单位名称及值
                // Splits at the first occurrence of c. Example: run text '单位：X 币种：Y' with c 'X'
                // gives the left text '单位：' and the right text ' 币种：Y'.
                int pos = varText.indexOf(c);
                String text1 = varText.substring(0, pos);// 左
                String text2 = varText.substring(pos + c.length());// 右

                // The clones are taken before p's text is replaced, so both copies keep the run's
                // properties.
                XdmElement node1 = cloneElement(p);
                node1.element(WordDocument.t).setInnerText(text1);
                para.insertBefore(node1, p);

                XdmElement node2 = cloneElement(p);
                node2.element(WordDocument.t).setInnerText(text2);
                para.insertAfter(node2, p);

                // insert content control
                p.element(WordDocument.t).setInnerText(c);
                XdmElement sdt = doc.createElement("w", "sdt",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                XdmElement sdtPr = doc.createElement("w", "sdtPr",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdt.appendChild(sdtPr);

                XdmElement taget = doc.createElement("w", "tag",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                taget.setAttribute(WordDocument.val, tagName);
                sdtPr.appendChild(taget);
                XdmElement content = doc.createElement("w", "sdtContent",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                sdt.appendChild(content);

                // The sdt is inserted while p still marks the position; appending p to the content
                // afterwards moves it inside the control.
                para.insertBefore(sdt, p);
                content.appendChild(p);
                // Only an element that is a WdContentControl is registered with the target
                // document.
                if (sdt instanceof WdContentControl) {
                    this.document.addNewTagControls((WdContentControl) sdt);
                }
            }
        }// end for
    }

    /**
     * Deep-copies the element through importNode of its owner document; if that throws, the stack
     * trace is printed and the element itself is returned.
     */
    private XdmElement cloneElement(XdmElement p) {
        try {
            return (XdmElement) p.getOwnerDocument().importNode(p, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Looks for the paragraph that states the unit by walking back from the table, without going
     * past the table's header paragraph; returns null when none is found.
     */
    private WdParagraph findUnitParagraph(TemplateBoundTable parent) {
        int startindex = 0;
        // word文档的表上一行(跨页除外)
        OutlineNode cat = parent.getHeaderNode();
        WdParagraph p = cat != null && cat.getTag() instanceof WdParagraph ? (WdParagraph) cat
                .getTag() : null;
        if (p == null && parent.getTopHeader() != null) {
            cat = parent.getTopHeader();
            p = cat != null && cat.getTag() instanceof WdParagraph ? (WdParagraph) cat
                    .getTag() : null;
        }
        // The header node's paragraph, or else the top header's paragraph, sets a lower bound on
        // document order; with neither, startindex stays 0 and only the sibling limit applies.
        if (p != null) {
            startindex = p.getDocumentOrder();
        }
        int count = 0;
        WdParagraph result = null;
        WdTable table = parent.getTable();
        XdmNode n = table.getPreviousSibling();
        // Examines at most four preceding siblings: count reaches 4 on the fourth, which is still
        // checked before the loop breaks. The first paragraph containing 单位 or 元 wins.
        while (n != null) {
            count++;
            if (n.getDocumentOrder() < startindex) {
                break;
            }
            if (n instanceof WdParagraph) {
                String t = n.getInnerText();
                if (t.contains("单位") || t.contains("元")) {
                    result = (WdParagraph) n;
                    break;
                }
            }
            if (count > 3) {
                break;
            }
            n = n.getPreviousSibling();
        }// end while

        // When nothing was found and the table sits in an sdtContent, the same walk is repeated
        // from the enclosing sdt, but only if the table is the first element GetTypedChildren
        // returns for tbl under that sdt.
        if (result == null
                && table.getParent().getLocalName().equals("sdtContent")) {
            XdmElement sdt = XdmHelper.getAncestorElement(table, "sdt");
            if (sdt != null) {
                count = 0;
                List<XdmElement> elems = XdmHelper.GetTypedChildren(sdt, "tbl");
                if (elems != null && elems.size() > 0) {
                    if (elems.get(0) != table) {
                        return result;
                    }

                    // sdt, 并且sdt内的tbl是表的第一个元素
                    n = sdt.getPreviousSibling();
                    while (n != null) {
                        count++;
                        if (n.getDocumentOrder() < startindex) {
                            return result;// null
                        }
                        if (n instanceof WdParagraph) {
                            String t = n.getInnerText();
                            if (t.contains("单位") || t.contains("元")) {
                                result = (WdParagraph) n;
                                return result;
                            }
                        }
                        if (count > 3) {
                            return result;// null
                        }
                        n = n.getPreviousSibling();
                    }// end while
                }// end if
            }
        } // end if
        return result;
    }

    /**
     * Returns the first control in the template document named tag within the template table, or
     * null; the cast assumes the returned item is a WdContentControl.
     */
    private WdContentControl findControl(String tag) {
        List<?> controls = templateDocument
                .getContentControlsFromName(tag, this.bindings.table);
        return controls.size() > 0 ? (WdContentControl) controls.get(0) : null;
    }

    /**
     * Builds cellGrid from the template table and returns every mapping reached from its cells'
     * controls together with all their ancestors below the root, so tuples and loops are included
     * even when no cell names them directly.
     */
    private Set<IMapInfo> collectMappedCells(BindingTable table,
            DocumentMapping mapping) {
        Set<IMapInfo> names = new HashSet<IMapInfo>();
        List<WdLogicRow> rows = table.table.getLogicRows();
        // The sheet width is the widest logic row and is never below 1.
        int rowCount = table.table.getLogicRows().size(), cellCount = 1;
        WdLogicRow row;
        for (WdLogicRow lr : rows) {
            int len = lr.getCells().size();
            if (cellCount < len) { // max column count.
                cellCount = len;
            }
        }

        this.cellGrid = new TagSheet(rowCount, cellCount);
        for (int r = 0; r < rowCount; r++) {
            row = rows.get(r);
            if (row == null) {
                continue;
            }
            cellCount = row.getCells().size();
            int first = 0;
            // Each TagRow is sized to its own row's cell count, so rows can be shorter than the
            // sheet width and callers bound-check column indexes.
            TagRow trow = new TagRow(cellCount);
            this.cellGrid.rows[r] = trow;

            for (int c = 0; c < cellCount; c++) {
                WdLogicCell cell = row.get(c);
                if (cell == null) {
                    continue;
                }

                String text = cell.getPureText();
                if (text != null) {
                    text = text.trim();
                }

                CellMapping info = null;
                // A cell contributes at most one tag, the source tag of its content control; tags
                // without a mapping are ignored.
                String[] names2 = getSourceTags(cell);
                if (names2 != null && names2.length != 0) {
                    for (String s : names2) {
                        IMapInfo child = mapping.getMapping(s);
                        if (child == null) {
                            continue;
                        }
                        if (info == null) {
                            info = new CellMapping();
                            info.cell = cell.getPrimaryCell();
                        }
                        info.addMapInfo(child);
                        if (!names.contains(child)) {
                            names.add(child);
                        }
                        child = child.getParent();
                        // Walks up the parent chain and stops at null or at the root
                        // DocumentMapping, so the root itself is never collected.
                        while (child != null
                                && !(child instanceof DocumentMapping)) {
                            if (!names.contains(child)) {
                                names.add(child);
                            }
                            child = child.getParent();
                        }
                    }// end for
                }

                // A null text becomes an empty string here, so emptyText also covers cells without
                // text.
                text = trimWhitespace(text);
                boolean emptyText = StringUtils.isEmpty(text);

                // Empty, unmapped cells get no CellMapping and stay null in the row; mapped cells
                // are kept even without text, and their text is then null.
                if (info == null && emptyText)
                    continue;

                if (info == null) {
                    info = new CellMapping();
                    info.cell = cell.getPrimaryCell();
                }

                info.rowIndex = r;
                info.colIndex = c;
                info.text = emptyText ? null : keywords.normalizeLabel(text);
                trow.cells[c] = info; // 设置单元格文本内容
            }// end for
        }// end for
        return names;
    }

    /**
     * Builds bindingGrid from the target table in the same shape as cellGrid, but keeps only cells
     * with text and records no mapping; fillFrom later relates the two grids.
     */
    private void buildBindingGrid(TemplateBoundTable context) {
        List<WdLogicRow> rows = context.table.getLogicRows();
        int rowCount = rows.size();
        int cellCount = 1;

        WdLogicRow row;
        for (int r = 0; r < rowCount; r++) {
            row = rows.get(r);
            if (row == null) {
                continue;
            }
            int len = row.getCells().size();
            if (len > cellCount) { // max column count.
                cellCount = len;
            }
        }

        this.bindingGrid = new TableGrid(rowCount, cellCount);
        for (int r = 0; r < rowCount; r++) {
            row = rows.get(r);
            if (row == null) {
                continue;
            }
            cellCount = row.getCells().size();
            int rowNo = 0;
            TableRow trow = new TableRow(cellCount);
            this.bindingGrid.rows[r] = trow;
            for (int c = 0; c < cellCount; c++) {
                WdLogicCell cell = row.get(c);
                if (cell == null) {
                    continue;
                }
                String text = cell.getPureText();
                if (text != null) {
                    text = trimWhitespace(text);
                }
                if (StringUtils.isEmpty(text)) {
                    continue;
                }

                CellPosition info = new CellPosition();
                info.cell = cell.getPrimaryCell();
                info.row = r;
                info.column = c;
                // The second trimWhitespace finds nothing left to remove and returns its argument
                // unchanged.
                info.text = keywords.normalizeLabel(trimWhitespace(text)); // 设置单元格文本内容
                trow.cells[c] = info;
            }// end for
        }// end for
    }

    // java.lang.String.trim 只能去除ASCII空白及控制字符
    public String trimWhitespace(String s) {
        // Strips leading and trailing characters that XbrlBuilderBase.isWhitespace accepts,
        // working in the shared buffer; null gives an empty string.
        if (s == null) {
            return "";
        }
        buffer.setLength(0);
        buffer.append(s);
        // Trailing characters are removed first, then leading ones; an input made only of such
        // characters empties the buffer and yields an empty string.
        int end = buffer.length() - 1;
        while (end > -1 && XbrlBuilderBase.isWhitespace(buffer.charAt(end))) {
            buffer.delete(end, end + 1);
            end--;
        }

        while (buffer.length() > 0 && XbrlBuilderBase.isWhitespace(buffer.charAt(0))) {
            buffer.delete(0, 1);
        }
        // An unchanged length means nothing was removed, so the original instance is returned
        // without building a new string. Example: with one leading and one trailing whitespace
        // character the length drops by 2, and a new string is built.
        if (buffer.length() == s.length()) {// 实例不变
            return s;
        }
        return buffer.toString();
    }

    /**
     * Runs the matching in a fixed order: build both grids, relate them, find tuples, score plain
     * items, score tuple children and assign tuple rows, prepare the sheet, then create controls
     * and tag the unit paragraph.
     */
    private void fillMappedDocument(TemplateBoundTable context, BindingTable table) {
        // 若有映射表
        WdContentControl cc;
        DocumentMapping mapping = this.mapping;
        // collectMappedCells must come first, because it creates cellGrid, which fillFrom and
        // every later step read.
        Set<IMapInfo> names = collectMappedCells(table, mapping);
        buildBindingGrid(context);
        /**
         * 以下是将映射信息绑定的模板中
         */
        this.cellGrid.fillFrom(this.bindingGrid, context);
        // 找到元组
        for (IMapInfo info : names) {
            // Tuples are gathered before any item is scored, so hasTuple is already set when
            // matchCellsToMapping decides whether to write a single match into bindingGrid.
            if (info.getMapType() == MapType.Tuple) {
                hasTuple = true;
                if (info instanceof MapTuple) {
                    if (this.tuples == null) {
                        this.tuples = new ArrayList<MapTuple>();
                    }
                    this.tuples.add((MapTuple) info);
                }
            }
        }

        String name = null;
        // 一个映射项
        for (IMapInfo info : names) {
            // Tuples and loops are skipped here. The kinds listed below are scored, and an item
            // whose control is missing, or whose lookup throws, is skipped after the error is
            // printed.
            switch (info.getMapType()) {
            case Tuple:
            case Loop:
                continue;
            case Item:// 元项
            case Multiple:
            case Parameter:
            case Measure:
            case Placeholder:
                cc = null;
                name = null;
                try {
                    name = info.getName();
                    cc = this.findControl(name);
                    if (cc == null) {
                        continue;
                    }
                } catch (Throwable err) {
                    System.err.println(err.getMessage());
                    continue;
                }
                matchCellsToMapping(context, table, cc, info, mapping);
                continue;
            default:
                continue;
            }
        }// end for

        // 对元组匹配其子项
        TagRow row;
        // Each MapTuple found above has its children matched and its rows assigned; a tuple
        // without a control in the template table is skipped.
        if (this.tuples != null) {
            for (MapTuple tuple : this.tuples) {
                cc = null;
                name = null;
                try {
                    cc = this.findControl(name = tuple.getName());
                    if (cc == null) {
                        continue;
                    }
                } catch (Throwable err) {
                    System.err.println(err.getMessage());
                    continue;
                }
                fillTupleChildren(context, table, cc, tuple, mapping);
            }
        }

        // prepare runs after all scoring and before any span is read to build controls.
        this.cellGrid.prepare();
        // 对元项, 设置绑定单元格
        for (IMapInfo info : names) {
            // Loops and tuples wrap whole target rows; every other kind falls through to wrapping
            // a single cell.
            switch (info.getMapType()) {
            case Loop:
            case Tuple:
                cc = null;
                name = null;
                try {
                    name = info.getName();
                    cc = this.findControl(name);
                    if (cc == null) {
                        continue;
                    }
                } catch (Throwable err) {
                    System.err.println(err.getMessage());
                    continue;
                }

                this.wrapRowsInControls(context, table, cc, info);
                continue;
            default:
                break;
            }

            cc = null;
            name = null;
            WdContentControl cc2 = null;
            try {
                name = info.getName();
                cc2 = this.findControl(name);
                if (cc2 == null) {
                    continue;
                }
            } catch (Throwable err) {
                System.err.println(err.getMessage());
                continue;
            }

            // The control's cell position indexes cellGrid directly, and positions outside the
            // sheet are skipped.
            WdCell beginCell = cc2.getControlCell();
            int rowIndex = beginCell.getRowIndex();
            int colIndex = beginCell.getColumnIndex();
            if (rowIndex >= this.cellGrid.rows.length) {
                continue;
            }
            cc = cc2;

            row = this.cellGrid.rows[rowIndex];
            if (colIndex >= row.cells.length) {
                continue;
            }
            CellMapping cellInfo = row.cells[colIndex];
            if (cellInfo == null) {
                System.out.println("Should not occur, cell not found!");
                continue;
            }

            // Only an unambiguous match produces a control, meaning exactly one span is left after
            // scoring and refining; no match or a remaining tie leaves the item untagged.
            MatchScore[] spans = cellInfo.spans;
            if (spans == null || spans.length != 1) {
                continue;
            }
            wrapCellInControl(spans[0], cc);
        }// end for

        // A failure while tagging units is printed and does not abort the pass.
        try {
            fillUnitAndCurrency(context, table);
        } catch (Throwable err) {
            System.out.println(err.getMessage());
            err.printStackTrace();
        }

        // finished
        this.cellGrid = null;
        // Dropping both grids ends the pass; any method that reads them must run within
        // fillMappedDocument.
        this.bindingGrid = null;
    }

    /**
     * Returns a one-element array with the cell's control source tag, or null for a null cell or a
     * cell without a control.
     */
    public String[] getSourceTags(WdLogicCell cell) {
        if (cell == null) {
            return null;
        }
        WdContentControl control = cell.getContentControl();
        return control != null ? new String[] { control.getSourceTag() } : null;
    }

    /**
     * 将映射项绑定到表中
     */
    private void matchCellsToMapping(TemplateBoundTable context,
            BindingTable table, WdContentControl cc, IMapInfo mapInfo,
            DocumentMapping mapping) {
        // 映射项真正使用的单元格坐标
        MatchScore probe = new MatchScore(-1, -1);
        // Scores candidate target cells for the template cell under cc. Each matched label to its
        // left proposes the target cell at the same horizontal distance from the label's match,
        // and each matched label above proposes the cell at the same vertical distance. The keys
        // with the highest total score become cellInfo.spans. In MatchScore, tableIndex holds the
        // target row and rowIndex holds the target column.
        WdCell beginCell = cc.getControlCell();
        int rowIndex = beginCell.getRowIndex();
        int colIndex = beginCell.getColumnIndex();
        // Under merged cells the physical column can differ from the logical one, so the loop
        // below takes the first logical cell at or after that column whose GetBackCell is the
        // control cell.
        WdLogicRow row = table.table.getLogicRows().get(rowIndex);
        // 查找控件单元格所在的逻辑列
        for (int i = colIndex; i < row.getCells().size(); i++) {
            WdLogicCell cell = row.get(i);
            if (cell.GetBackCell(rowIndex, i, row) == beginCell) {
                colIndex = i;
                break;
            }
        }
        // The sheet row is null only where the template logic row was null.
        TagRow srcRow = this.cellGrid.rows[rowIndex];
        if (srcRow == null) {
            System.out.println("Should not occur, template sheet row missing.");
            return;
        }

        boolean hasMatchedCell = false, hasTextCell = false;
        int emptyCount = 0;
        CellMapping cellInfo = srcRow.cells[colIndex];

        // 匹配所有可能的单元格, 包括行与列
        Map<MatchScore, MatchScore> maps = new HashMap<MatchScore, MatchScore>();
        // 扫描左边所有可能单元格
        for (int i = colIndex - 1; i > -1; i--) {
            // Walks leftwards; null slots are skipped, but a text cell counts towards hasTextCell
            // even when it has no match.
            CellMapping sourceL = srcRow.cells[i];
            if (sourceL == null) {
                continue;
            }
            boolean flag = sourceL.hasText();
            // 追加标记
            hasTextCell = hasTextCell || flag;
            if (!flag) {
                continue;
            }
            if (sourceL.bindings == null) {
                continue;
            }

            hasMatchedCell = true;
            // A label d columns left of the control whose match is at target (R, C) proposes
            // target (R, C+d). Example: label in template column 1, control in column 3, label
            // matched at target (5, 0), giving the candidate (5, 2).
            int column = colIndex - i;
            for (CellPosition lf : sourceL.bindings) {
                probe.tableIndex = lf.row; // 行
                probe.rowIndex = lf.column + column;
                MatchScore score = maps.get(probe);
                if (score == null) {
                    score = probe.copyKey();
                    maps.put(score, score);
                }
                score.addCell(lf, true);

                this.cellGrid.scanBackward(score, rowIndex, i);
                // 此处加入其它列
                TableRow logic = bindingGrid.rows[lf.row];
                // Every other column to the right of the label's match in that target row also
                // receives the label's score through merge, so those columns stay candidates while
                // only the exact offset gets the direct addCell hit.
                for (int j = lf.column + 1, len2 = logic.cells.length; j < len2; j++) {
                    if (j == score.rowIndex) {
                        continue;
                    }
                    probe.rowIndex = j;
                    MatchScore column2 = maps.get(probe);
                    if (column2 == null) {
                        column2 = probe.copyKey();
                        maps.put(column2, column2);
                    }
                    column2.merge(score);
                } // end for
            }// end for
        }// end for

        // 左边有文本单元格但均未匹配
        if (hasTextCell && !hasMatchedCell) {
            // Left-hand labels were found but none matched, so the cell cannot be placed; with no
            // left-hand text at all, the scan goes on to the column above.
            return;
        }

        // 扫描上边所有可能单元格(在对方列)
        int emptyCells = 0;
        hasMatchedCell = hasTextCell = false;
        // emptyCount starts at -1, so it is 0 at the first text cell met going upward.
        emptyCount = -1;
        for (int i = rowIndex - 1; i > -1; i--) {
            TagRow r = this.cellGrid.rows[i];
            if (r == null) {
                continue;
            }
            if (colIndex >= r.cells.length) {
                continue;
            }
            CellMapping sourceL = r.cells[colIndex];
            if (sourceL == null) {
                continue;
            }
            boolean flag = sourceL.hasText();
            hasTextCell = hasTextCell || flag;
            if (flag) {
                emptyCount++;
                if (sourceL.bindings == null) {
                    emptyCells++;
                    // 防止标题占据很多相邻单元格
                    if (emptyCount == 0) {
                        // The nearest text cell above has no match; when the report kind is set,
                        // the method gives up.
                        String kindCode = context.getFinReportKind();
                        if (!StringUtils.isEmpty(kindCode)) {
                            return;
                        }
                    }
                }// endif
            }// endif

            if (!flag || sourceL.bindings == null) {
                continue;
            }
            // Each unmatched text cell passed since the previous match costs 0.01. Example: two
            // unmatched header cells between the control and a matched label give weightSum -0.02,
            // replacing what scanAbove left there.
            double empty = emptyCells * -0.01;
            emptyCells = 0;

            hasMatchedCell = true;
            // A label d rows above the control whose match is at target (R, C) proposes target
            // (R+d, C).
            int row2 = (rowIndex - i);
            for (CellPosition lf : sourceL.bindings) {
                probe.tableIndex = (lf.row + row2); // 行
                probe.rowIndex = lf.column;

                MatchScore score = probe.copyKey();
                score.addCell(lf, false);
                // 扫描周围的单元格(加分项)
                this.cellGrid.scanAbove(score, i, colIndex);

                if (empty != 0.0) {
                    score.weightSum = empty;
                }

                MatchScore lbscore = maps.get(score);
                if (lbscore == null) {
                    maps.put(score, score);
                } else {
                    lbscore.merge(score);
                    maps.put(lbscore, lbscore);
                }
                // 对于重复标签这里要每次独立
                int r3 = lf.row + 1;
                // Rows below the label's match in the same target column also get its score
                // merged, so the label votes for the whole column below it.
                for (int len2 = bindingGrid.rows.length; r3 < len2; r3++) {
                    if (r3 == score.tableIndex) {
                        continue;
                    }
                    probe.tableIndex = r3;
                    MatchScore other = maps.get(probe);
                    if (other == null) {
                        other = probe.copyKey();
                        maps.put(other, other);
                    }
                    other.merge(score);
                }// end for
            } // end for
        }// end for

        // 上边有文本单元格但均未匹配
        if (hasTextCell && !hasMatchedCell) {
            // Same stop rule as for the left side.
            return;
        }
        if (maps.size() == 0) {
            return;
        }
        // Keeps every key with the highest positive totalScore; when all scores are 0 or below,
        // matches stays null. HashMap iteration leaves the order of tied keys unspecified.
        int argMax = 0;
        MatchScore[] matches = null;
        for (MatchScore key : maps.keySet()) {
            int sum = key.totalScore();
            if (sum > argMax) {
                matches = new MatchScore[] { key };
                argMax = sum;
            } else if (sum == argMax) {
                if (argMax != 0) {
                    if (matches == null) {
                        matches = new MatchScore[] { key };
                    } else {
                        matches = (MatchScore[]) ArrayUtil.append(matches, key);
                    }
                }
            }
        } // end for

        // cellInfo is the template cell under the control. A tie goes to refineMatches; when
        // tuples exist, a single match is recorded in bindingGrid so that isSkipped excludes that
        // row during tuple matching.
        cellInfo.spans = matches;
        if (matches != null) {
            if (matches.length > 1) {
                refineMatches(cellInfo, context, table, cc, mapInfo, mapping);
                if (cellInfo.spans != null && cellInfo.spans.length > 1) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("found more ").append(cellInfo.spans.length)
                            .append(" matched cells: ").append(mapInfo.getName())
                            .append(" - ").append(mapInfo.toString());
                    logger.debug(buf.toString());
                }
            } else if (this.hasTuple && matches.length == 1) {
                applyToBinding(matches[0], mapInfo);
            }
        }
        return;
    } // end method

    /**
     * Tries to break a tie with the labels in up to three template rows above the source cell. For
     * each such label left of the source column, and each offset of one to three rows above a
     * candidate's target row, it keeps the candidates whose target row has a cell left of the
     * candidate column with that text. One survivor becomes the only span and ends the search,
     * several survivors narrow the candidates for the next try, and none leaves them unchanged.
     */
    private void refineMatches(CellMapping sourceCell,
            TemplateBoundTable context, BindingTable table, WdContentControl cc,
            IMapInfo mapInfo, DocumentMapping mapping) {
        int colIndex = sourceCell.colIndex, rowIndex = sourceCell.rowIndex;
        TagRow row = this.cellGrid.rows[sourceCell.rowIndex];
        if (row == null) {
            return;
        }
        MatchScore[] spans = sourceCell.spans;
        List<MatchScore> matches = new ArrayList<MatchScore>();
        TableRow bindingRow;
        for (int i = rowIndex - 1; i > rowIndex - 4; i--) {
            if (i < 0) {
                break;
            }
            row = this.cellGrid.rows[i];
            if (row == null) {
                continue;
            }
            for (int j = Math.min(colIndex, row.cells.length) - 1; j > -1; j--) {
                CellMapping cellInfo = row.cells[j];
                if (cellInfo == null || !cellInfo.hasText()) {
                    continue;
                }
                if (cellInfo.text == null) {
                    continue;
                }
                for (int off = -1; off >= -3; off--) {
                    for (MatchScore span : spans) {
                        int rowSpan = span.tableIndex + off;
                        if (rowSpan < 0 || rowSpan >= this.bindingGrid.rows.length) {
                            continue;
                        }

                        bindingRow = this.bindingGrid.rows[rowSpan];
                        if (bindingRow == null) {
                            continue;
                        }
                        for (int j2 = Math.min(span.rowIndex, bindingRow.cells.length) - 1; j2 > -1; j2--) {
                            CellPosition cell = bindingRow.cells[j2];
                            // Texts are compared with ==, by reference, so a hit needs both cells
                            // to hold the same String instance.
                            if (cell != null && cell.text == cellInfo.text) {
                                if (!matches.contains(span)) {
                                    matches.add(span);
                                }
                            }
                        }
                    }// end for
                    if (matches.size() == 0) {
                        continue;
                    } else if (matches.size() == 1) {
                        sourceCell.spans = new MatchScore[] { matches.get(0) };
                        return;// finished
                    }
                    spans = matches.toArray(new MatchScore[matches.size()]);
                    matches.clear();
                } // end for
            }// end for
        }// end for
    }

    /**
     * Records mapInfo on the target cell that the match points to, ignoring positions outside the
     * grid or without a cell; isSkipped later reads this mark.
     */
    private void applyToBinding(MatchScore matchScore, IMapInfo mapInfo) {
        if (matchScore.tableIndex >= this.bindingGrid.rows.length) {
            return;
        }

        TableRow row = this.bindingGrid.rows[matchScore.tableIndex];
        if (matchScore.rowIndex >= row.cells.length) {
            return;
        }

        CellPosition cell = row.cells[matchScore.rowIndex];
        if (cell == null) {
            return;
        }
        cell.setMapInfo(mapInfo);
    }

    /**
     * 循环或元组
     */
    private void wrapRowsInControls(TemplateBoundTable context,
            BindingTable table, WdContentControl cc, IMapInfo mapping) {
        // Wraps each target row assigned to the first template row of the loop or tuple in a new
        // control named after the mapping, then wraps each mapped cell of that row in a control
        // named after its item. The template row comes from the first tr child of cc;
        // getSpanColumns of its TagRow supplies the target row numbers, which index both the
        // physical rows and the logic rows of the target table.
        List<XdmElement> rows = XdmHelper.GetTypedChildren(cc, "tr");
        if (rows.size() == 0) {
            return;
        }

        WdRow row = rows.get(0) instanceof WdRow ? (WdRow) rows.get(0) : null;
        if (row == null) {
            return;
        }
        int rowIndex = row.getRowIndex();
        if (rowIndex >= this.cellGrid.rows.length) {
            return;
        }

        List<WdLogicRow> logicRows = this.context.table.getLogicRows();
        TagRow trow = this.cellGrid.rows[rowIndex];
        WdRow srcRow;
        for (int rowNo : trow.getSpanColumns()) {
            srcRow = (WdRow) this.context.table.getRows().get(rowNo);
            // AddNewLoopControls
            WdContentControl control = document.createContentControl(mapping
                    .getName());
            XdmElement content = control.getContent();
            // The control is inserted before the row while the row still marks the position, and
            // the row is then moved into the control's content.
            srcRow.getParent().insertBefore(control, srcRow);
            content.appendChild(srcRow);
            document.addNewTagControls(control);

            // 将行中映射项添加内容控制
            WdLogicRow logicRow = logicRows.get(rowNo);
            int len2 = logicRow.getCells().size();
            for (CellMapping info : trow.cells) {
                if (info == null) {
                    continue;
                }
                // Cells for which findByStart returns no span for this target row are skipped; the
                // span's rowIndex is the target column to wrap.
                MatchScore span = info.findByStart(rowNo);
                if (span == null) {
                    continue;
                }

                if (span.rowIndex >= len2) {
                    continue;
                }
                WdCell cell = logicRow.get(span.rowIndex).getPrimaryCell();
                WdContentControl control2 = document
                        .createContentControl(info.getMappedName());
                content = control2.getContent();
                cell.getParent().insertBefore(control2, cell);
                content.appendChild(cell);

                document.addNewTagControls(control2);
            }
        }// end for
    }

    /**
     * 单元格转换为控件
     */
    private void wrapCellInControl(MatchScore bestMatch, WdContentControl cc) {
        // Wraps the target cell at the match's row (tableIndex) and column (rowIndex) in a new
        // control named by cc's source tag; a row past the end or a missing logic cell leaves the
        // table as it is.
        if (cc == null || bestMatch == null) {
            return;
        }

        List<WdLogicRow> rows = this.context.table.getLogicRows();
        if (bestMatch.tableIndex >= rows.size()) {
            return;
        }
        WdLogicRow row = rows.get(bestMatch.tableIndex);
        WdLogicCell lc = row.get(bestMatch.rowIndex);
        if (lc == null) {
            return;
        }
        WdCell cell = lc.getPrimaryCell();
        // 添加内容控制
        WdContentControl control2 = document.createContentControl(cc
                .getSourceTag());
        XdmElement content = control2.getContent();
        cell.getParent().insertBefore(control2, cell);
        content.appendChild(cell);
        this.document.addNewTagControls(control2);
    }

    /**
     * 元组子项匹配
     */
    private void fillTupleChildren(TemplateBoundTable context,
            BindingTable table, WdContentControl cc, IMapInfo parent,
            DocumentMapping mapping) {
        // Matches each child of a tuple or loop that has a control in the template table. Nested
        // tuples and loops recurse with their own group, while other children add their template
        // row to this group, and assignTupleRows runs once for the group after all its children
        // are matched.
        TagRowGroup group = new TagRowGroup();
        if (parent instanceof MapTuple) {
            group.tuple = (MapTuple) parent;
        }

        WdContentControl cc2 = null;
        String name = null;
        for (IMapInfo mapping2 : parent.getChildren()) {
            cc2 = null;
            name = null;
            try {
                name = mapping2.getName();
                cc2 = this.findControl(name);
                if (cc2 == null) {
                    continue;
                }
            } catch (Throwable err) {
                System.err.println(err.getMessage());
                continue;
            }

            switch (mapping2.getMapType()) {
            case Tuple:
            case Loop:
                fillTupleChildren(context, table, cc2, mapping2, mapping);
                break;
            default:
                matchTupleCells(context, table, cc2, mapping2, mapping, group);
            }
        }// end for

        // 为元组的各行分配候选实例行
        assignTupleRows(group);
    }

    /**
     * Gives each template row of the tuple a TagSpan of candidate target rows: the ids from
     * collectIds minus those filterTupleRows drops, restricted to the rows whose cell count is
     * closest to the template row's, with a difference of at most 4. Example: a 4-cell template
     * row takes the 4-cell target rows if any exist, otherwise the 3- or 5-cell ones; if none is
     * within 4, the span is empty.
     */
    private void assignTupleRows(TagRowGroup group) {
        if (group.tuple == null || this.tuples == null) {
            return;
        }

        // The ids are filtered once, and the filtered set is shared by every row of the group.
        Set<Integer> rows = group.collectIds();
        // 去除已经分配的元组
        filterTupleRows(group, rows);

        for (TagRow row : group.rows) {
            int len = row.cells.length;
            Set<Integer> spanRows = new HashSet<Integer>();
            TableRow[] binds = this.bindingGrid.rows;
            int dx = 0, dxLen = 5;
            for (; dx < dxLen; dx++) {
                for (int i : rows) {
                    if (Math.abs(binds[i].cells.length - len) <= dx) {
                        spanRows.add(i);
                    }
                }
                if (spanRows.size() > 0) {
                    break;
                }
            }

            int index = -1;
            // The order of indexes follows the HashSet, not row order.
            int[] spans = new int[spanRows.size()];
            for (int i : spanRows) {
                spans[++index] = i;
            }
            TagSpan span = new TagSpan();
            span.indexes = spans;
            span.info = group.tuple;
            row.span = span;
        }
    }

    /**
     * Removes target row ids that lie beyond the target table, have no cells, or whose first cell
     * text equals the first-cell text of a visible template row. Rows with an empty first cell
     * stay, and with one or no visible rows nothing is removed.
     */
    private void filterTupleRows(TagRowGroup group, Set<Integer> rows) {
        List<WdLogicRow> logicRows = this.context.table.getLogicRows();
        TagRow[] visibleRows = this.cellGrid.getVisibleRows();
        if (visibleRows == null || visibleRows.length <= 1) {
            return;
        }

        for (Iterator<Integer> it = rows.iterator(); it.hasNext();) {
            Integer vix = it.next();
            int index = vix;
            if (index >= logicRows.size()) {
                it.remove();// 删除对象
                continue;
            }
            WdLogicRow row = logicRows.get(index);
            if (row.getCells().size() == 0) {
                it.remove();// 删除对象
                continue;
            }
            String t = row.get(0).getPureText();
            if (StringUtils.isEmpty(t)) {
                continue;
            }
            for (int i = 0; i < visibleRows.length; i++) {
                // The raw target text is compared with the normalized template text.
                if (StringUtils.equals(t, visibleRows[i].cells[0].text)) {
                    it.remove();// 删除对象
                    break;
                }
            }
        } // end for
    }

    /**
     * Scores target cells for one tuple child in the same way as matchCellsToMapping, with three
     * differences: the template row joins tagGroup, candidates from labels above skip target rows
     * that lie beyond bindingGrid or already hold a mapped cell, and the best spans are stored
     * without refinement or write-back.
     */
    private void matchTupleCells(TemplateBoundTable context,
            BindingTable table, WdContentControl cc, IMapInfo mapInfo,
            DocumentMapping mapping, TagRowGroup tagGroup) {
        // 映射项真正使用的单元格坐标
        MatchScore probe = new MatchScore(-1, -1);
        WdCell beginCell = cc.getControlCell();
        int rowIndex = beginCell.getRowIndex();
        int colIndex = beginCell.getColumnIndex();
        WdLogicRow row = table.table.getLogicRows().get(rowIndex);
        // 查找控件单元格所在的逻辑列
        for (int i = colIndex; i < row.getCells().size(); i++) {
            WdLogicCell cell = row.get(i);
            if (cell.GetBackCell(rowIndex, i, row) == beginCell) {
                colIndex = i;
                break;
            }
        }
        TagRow srcRow = this.cellGrid.rows[rowIndex];
        if (srcRow == null) {
            System.out.println("Should not occur, template sheet row missing.");
            return;
        }
        // The row joins the group before any scoring, so it is assigned target rows even when no
        // candidate is found.
        tagGroup.rows.add(srcRow);

        boolean hasMatchedCell = false, hasTextCell = false;
        int emptyCount = 0;
        CellMapping cellInfo = srcRow.cells[colIndex];

        // 匹配所有可能的单元格, 包括行与列
        Map<MatchScore, MatchScore> maps = new HashMap<MatchScore, MatchScore>();
        // 扫描左边所有可能单元格
        for (int i = colIndex - 1; i > -1; i--) {
            CellMapping sourceL = srcRow.cells[i];
            if (sourceL == null) {
                continue;
            }
            boolean flag = sourceL.hasText();
            // 追加标记
            hasTextCell = hasTextCell || flag;
            if (!flag) {
                continue;
            }
            if (sourceL.bindings == null) {
                continue;
            }

            hasMatchedCell = true;
            int column = colIndex - i;
            for (CellPosition lf : sourceL.bindings) {
                probe.tableIndex = lf.row; // 行
                probe.rowIndex = lf.column + column;
                MatchScore score = maps.get(probe);
                if (score == null) {
                    score = probe.copyKey();
                    maps.put(score, score);
                }
                score.addCell(lf, true);

                this.cellGrid.scanBackward(score, rowIndex, i);
                TableRow logic = bindingGrid.rows[lf.row];
                for (int j = lf.column + 1, len2 = logic.cells.length; j < len2; j++) {
                    if (j == score.rowIndex) {
                        continue;
                    }
                    probe.rowIndex = j;
                    MatchScore column2 = maps.get(probe);
                    if (column2 == null) {
                        column2 = probe.copyKey();
                        maps.put(column2, column2);
                    }
                    column2.merge(score);
                } // end for
            }// end for
        }// end for

        // 左边有文本单元格但均未匹配
        if (hasTextCell && !hasMatchedCell) {
            return;
        }

        // 扫描上边所有可能单元格(在对方列)
        int emptyCells = 0;
        hasMatchedCell = hasTextCell = false;
        emptyCount = -1;
        for (int i = rowIndex - 1; i > -1; i--) {
            TagRow r = this.cellGrid.rows[i];
            if (r == null) {
                continue;
            }
            if (colIndex >= r.cells.length) {
                continue;
            }
            CellMapping sourceL = r.cells[colIndex];
            if (sourceL == null) {
                continue;
            }
            boolean flag = sourceL.hasText();
            hasTextCell = hasTextCell || flag;
            if (flag) {
                emptyCount++;
                if (sourceL.bindings == null) {
                    emptyCells++;
                    if (emptyCount == 0) {
                        String kindCode = context.getFinReportKind();
                        if (!StringUtils.isEmpty(kindCode)) {
                            return;
                        }
                    }
                }// endif
            }// endif

            if (!flag || sourceL.bindings == null) {
                continue;
            }
            double empty = emptyCells * -0.01;
            emptyCells = 0;

            hasMatchedCell = true;
            int row2 = (rowIndex - i);
            for (CellPosition lf : sourceL.bindings) {
                int rowSpan = lf.row + row2;
                probe.tableIndex = rowSpan; // 行
                probe.rowIndex = lf.column;

                MatchScore score = probe.copyKey();
                score.addCell(lf, false);
                this.cellGrid.scanAbove(score, i, colIndex);

                if (empty != 0.0) {
                    score.weightSum = empty;
                }

                // isSkipped needs rowSpan inside bindingGrid, so the bound check comes first; rows
                // already claimed by a single item match are left out.
                if (rowSpan < this.bindingGrid.rows.length && !isSkipped(rowSpan)) {
                    MatchScore lbscore = maps.get(score);
                    if (lbscore == null) {
                        maps.put(score, score);
                    } else {
                        lbscore.merge(score);
                        maps.put(lbscore, lbscore);
                    }
                }

                // 新建的对值必须为新的不可覆盖
                int r3 = lf.row + 1;
                for (int len2 = bindingGrid.rows.length; r3 < len2; r3++) {
                    // Claimed rows are also kept out of the label's vote for the column below.
                    if (r3 == score.tableIndex || isSkipped(r3)) {
                        continue;
                    }
                    probe.tableIndex = r3;
                    MatchScore lbscore = maps.get(probe);
                    if (lbscore == null) {
                        lbscore = probe.copyKey();
                        maps.put(lbscore, lbscore);
                    }
                    lbscore.merge(score);
                }// end for
            } // end for
        }// end for

        // 上边有文本单元格但均未匹配
        if (hasTextCell && !hasMatchedCell) {
            return;
        }
        if (maps.size() == 0) {
            return;
        }

        int argMax = 0;
        MatchScore[] matches = null;
        for (MatchScore key : maps.keySet()) {
            int sum = key.totalScore();
            if (sum > argMax) {
                matches = new MatchScore[] { key };
                argMax = sum;
            } else if (sum == argMax) {
                if (argMax != 0) {
                    if (matches == null) {
                        matches = new MatchScore[] { key };
                    } else {
                        matches = (MatchScore[]) ArrayUtil.append(matches, key);
                    }
                }
            }
        } // end for
        // Ties are kept as they are, so spans may hold several entries, or be null when no score
        // is positive.
        cellInfo.spans = matches;
    }

    /**
     * This assumes that rowSpan is inside bindingGrid. A missing row holds no mapped cell.
     */
    private boolean isSkipped(int rowSpan) {
        // A row counts as claimed once applyToBinding has stored a mapping on one of its cells.
        TableRow row = this.bindingGrid.rows[rowSpan];// 检查元组是否已经分配
        return row != null && row.hasMappedCell();
    }
}
