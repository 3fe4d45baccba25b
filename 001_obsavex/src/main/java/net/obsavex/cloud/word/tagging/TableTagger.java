/*
 * Binds each table of a Word report to a matching table of a tagging template, then fills the
 * report table through that template. run orders the outline nodes of both documents and collects
 * the template tables that hold content controls. It classifies every table by the financial
 * statement heading before it and splits long equity-change report tables in two. Each report
 * table then narrows its candidate templates by headings, keeps those with similarity above 0.5,
 * and binds to at most one. The fields lastTemplateTable and consolidatedSeen, and each template's
 * bound flag, carry state from one table to the next, so tables are handled in document order.
 */
package net.obsavex.cloud.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.tagging.WdHeaderInfo;
import org.xbrl.word.tagging.WdHeaderReference;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XPathDateSpan;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtFile;
import org.xbrl.word.template.XmtInstance;
import org.xbrl.word.template.XmtPeriod;
import org.xbrl.word.template.XmtPeriodDate;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

final class TableTagger {

    /**
     * Takes the report (the summary's active document), the template, its mapping, and the
     * settings and taxonomy from the summary; the summary's report setting must be non-null or the
     * last line throws.
     */
    TableTagger(TagSummary summary) {
        this.templateDocument = summary.templateDocument;
        this.summary = summary;
        this.reportDocument = summary.activeDocument;
        this.xmtTemplate = this.reportDocument.getTemplate();
        this.documentMapping = this.reportDocument.getMapping();
        this.reportSetting = this.summary.getReportSetting();
        this.taxonomySet = this.summary.getReportSetting().getTaxonomySet();
    }

    // Missing outline nodes are ordered just after the preceding paragraph.
    private List<OutlineNode> assignOrders(List<OutlineNode> nodes) {
        int missingCount = 0;
        int paragraphOrder = 0;
        for (OutlineNode node : nodes) {
            if (node.getTag() instanceof WdParagraph) {
                WdParagraph paragraph = (WdParagraph) node.getTag();
                paragraphOrder = paragraph.getDocumentOrder();
                node.setOrder(paragraphOrder);
                // Numbering of missing nodes restarts after every paragraph.
                missingCount = 0;
            } else if (node.isMissing()) {
                ++missingCount;
                node.setOrder(paragraphOrder + 0.01D * missingCount);
            }
        }
        return nodes;
    }

    /**
     * Runs the whole tagging pass; if the template has no taggable table, a TagException is set on
     * the summary and no report table is touched.
     */
    void run() {
        ConceptLabelIndex2 labelIndex = new ConceptLabelIndex2(this);
        this.consolidatedSeen = false;
        // Document orders are refreshed before the outline is loaded, because outline node orders
        // are later compared with table document orders.
        this.reportDocument.updateOrders();
        this.reportOutlineTree = new OutlineTree();
        this.reportOutlineTree.setCacheWdParagraph(true);
        this.reportOutlineTree.loadOutline(this.reportDocument);
        this.reportOutlineNodes = this.assignOrders(this.reportOutlineTree.getOutlineList());
        this.templateDocument.updateOrders();
        this.templateOutlineTree = new OutlineTree();
        this.templateOutlineTree.setCacheWdParagraph(true);
        this.templateOutlineTree.loadOutline(this.templateDocument);
        // Section nodes are dropped only from the template outline.
        this.templateOutlineTree.removeSectionNodes();
        this.templateOutlineNodes = this.assignOrders(this.templateOutlineTree.getOutlineList());
        // Must run before the empty check, since it fills templateTables and tableToTemplate.
        this.collectTemplateTables();
        if (this.templateTables.size() == 0) {
            // The message says no table was found in the template.
            this.summary.setTagException(new TagException("模板中没有找到任何表格"));
        } else {
            List<TemplateBoundTable> reportTables = new ArrayList();
            for (XdmElement element : (List<XdmElement>) (List) XdmHelper.GetTypedChildren(this.reportDocument, WordDocument.tbl)) {
                if (element instanceof WdTable) {
                    reportTables.add(new TemplateBoundTable((WdTable) element));
                }
            }
            // Contexts and header infos are loaded into the label index before any table is
            // classified or bound.
            this.initContexts(labelIndex);
            this.loadHeaderInfos(labelIndex);
            // The size is re-read on every pass, so a copy inserted at index + 1 by the split is
            // visited on the next iteration.
            for (int index = 0; index < reportTables.size(); ++index) {
                TemplateBoundTable reportTable = reportTables.get(index);
                this.setFinReportKindFromOutline(reportTable, this.reportOutlineNodes, false);
                if (reportTable.needTag()) {
                    this.splitEquityChangeTable(reportTable, index, reportTables);
                }
            }
            // Template tables are classified with isTemplate true, so they never change
            // consolidatedSeen.
            for (TemplateTable templateTable : this.templateTables) {
                this.setFinReportKindFromOutline(templateTable, this.templateOutlineNodes, true);
                templateTable.table.NormalizeMatrix();
                this.trimSpanColumns(templateTable.table);
            }
            // Header matching fills each report table's templateTables, which findBindings then
            // uses as its candidate set.
            for (TemplateBoundTable reportTable : reportTables) {
                if (reportTable.needTag()) {
                    this.applyHeaderMatches(reportTable, labelIndex, this.templateTables);
                }
            }
            // Tables with no binding above the similarity threshold, and tables that need no tag,
            // become null slots, so later loops must skip nulls.
            int size = reportTables.size();
            for (int index = 0; index < size; ++index) {
                TemplateBoundTable reportTable = reportTables.get(index);
                if (reportTable.needTag()) {
                    reportTable = this.filterBindable(reportTable, labelIndex);
                    if (reportTable == null) {
                        reportTables.set(index, null);
                    }
                } else {
                    reportTables.set(index, null);
                }
            }
            // Binding goes in report order because lastTemplateTable and the bound flags set by
            // one call steer the choice for the next table.
            for (TemplateBoundTable reportTable : reportTables) {
                if (reportTable != null && reportTable.needTag()) {
                    this.bindTable(reportTable, labelIndex);
                }
            }
        }
    }

    /**
     * Removes grid columns that no row has as a single-width cell, by shrinking the span of the
     * merged cell that covers them. For example, if every row's cell at column 3 spans two
     * columns, each covering cell drops to span 1. Rows shorter than the column are ignored in
     * both the test and the shrink. The matrix is rebuilt only if something changed.
     */
    private void trimSpanColumns(WdTable table) {
        table.NormalizeMatrix();
        List logicRows = table.getLogicRows();
        boolean changed = false;
        // Columns are scanned from right to left.
        for (int column = table.getColumnCount() - 1; column > -1; --column) {
            boolean allSpanned = true;
            for (int rowIndex = 0; rowIndex < logicRows.size(); ++rowIndex) {
                WdLogicRow row = (WdLogicRow) logicRows.get(rowIndex);
                if (column < row.getCells().size() && row.get(column).getGridSpanCount() == 1) {
                    allSpanned = false;
                    break;
                }
            }
            if (allSpanned) {
                changed = true;
                for (int rowIndex = 0; rowIndex < logicRows.size(); ++rowIndex) {
                    WdLogicRow row = (WdLogicRow) logicRows.get(rowIndex);
                    if (column < row.getCells().size()) {
                        WdLogicCell cell = row.get(column);
                        if (cell.getGridSpanCount() > 1) {
                            // The back cell is the physical cell the logic cell belongs to;
                            // lowering its span removes one grid column from the merge.
                            WdCell backCell = cell.GetBackCell(rowIndex, column, row);
                            backCell.setGridSpanCount(backCell.getGridSpanCount() - 1);
                        }
                    }
                }
                // This cancels the loop's decrement, so the same column index is examined again
                // after trimming.
                ++column;
            }
        }
        if (changed) {
            // The logic matrix is stale after span changes, so it is reset and rebuilt.
            table.reset();
            table.NormalizeMatrix();
        }
    }

    /**
     * Applies only to tables classified as a statement of changes in equity. From logic row 16 on,
     * it looks for a row whose first cell reads "项目" (item), which starts a second header block.
     * At that row the table is cloned and inserted after the original. The original keeps the rows
     * above the split, the copy keeps the rows from the split down, and the copy is added to the
     * list right after the original with the same kind and header node.
     */
    private void splitEquityChangeTable(TemplateBoundTable reportTable, int index, List<TemplateBoundTable> reportTables) {
        if (reportTable.getFinReportKind() != null && reportTable.getFinReportKind().contains("权益变动表")) {
            reportTable.table.NormalizeMatrix();
            this.trimSpanColumns(reportTable.table);
            List logicRows = reportTable.table.getLogicRows();
            // The search starts at row 16, so an item row above that never causes a split.
            for (int splitRow = 16; splitRow < logicRows.size(); ++splitRow) {
                WdLogicRow logicRow = (WdLogicRow) logicRows.get(splitRow);
                if (StringUtils.equals(logicRow.getCell(0).getPureText(), "项目")) {
                    try {
                        WdTable copy = (WdTable) reportTable.table.getOwnerDocument().importNode(reportTable.table, true);
                        reportTable.table.getParent().insertAfter(copy, reportTable.table);
                        TemplateBoundTable copyTable = new TemplateBoundTable(copy);
                        copyTable.setFinReportKind(reportTable.getFinReportKind(), this.consolidatedSeen);
                        copyTable.setHeaderNode(reportTable.getHeaderNode());
                        List rows = reportTable.table.getRows();
                        int rowIndex;
                        // Rows are removed from the original first and its matrix reset before the
                        // copy is trimmed.
                        for (rowIndex = splitRow; rowIndex < rows.size(); ++rowIndex) {
                            WdRow row = (WdRow) rows.get(rowIndex);
                            row.getParent().removeChild(row);
                        }
                        reportTable.table.reset();
                        rows = copy.getRows();
                        for (rowIndex = 0; rowIndex < splitRow; ++rowIndex) {
                            WdRow row = (WdRow) rows.get(rowIndex);
                            row.getParent().removeChild(row);
                        }
                        copy.reset();
                        // On a DataModelException the trace is printed and the table stays
                        // unsplit; the break stops after the first split row in either case.
                        reportTables.add(index + 1, copyTable);
                    } catch (DataModelException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Works on a copy of the candidate list so selectBindings can prune freely. A table binds only
     * when exactly one candidate remains; it then becomes lastTemplateTable and its template is
     * marked bound. Filling is further gated by the summary type code. For "annotation", "audit"
     * or "statement", only a binding of the matching kind is filled, and any other code fills
     * every binding. A binding skipped here still counts as bound.
     */
    private void bindTable(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex) {
        List bindings = new ArrayList(reportTable.bindingTables);
        this.selectBindings(reportTable, labelIndex, bindings);
        if (bindings.size() == 1) {
            BindingTable binding = (BindingTable) bindings.get(0);
            this.lastTemplateTable = this.tableToTemplate.get(binding.getTable());
            binding.setBinding(reportTable);
            TemplateTable templateTable = this.tableToTemplate.get(binding.table);
            if (templateTable != null) {
                templateTable.setBound(true);
            }
            if (!"annotation".equals(this.summary.getTypeCode()) || binding.isAnnotation()) {
                if (!"audit".equals(this.summary.getTypeCode()) || binding.isAudit()) {
                    if (!"statement".equals(this.summary.getTypeCode()) || binding.isStatement()) {
                        this.loadAliasesAndBind(reportTable, labelIndex, binding);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no template reaches the similarity threshold; as a side effect,
     * findBindings stores the candidates on the table.
     */
    private TemplateBoundTable filterBindable(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex) {
        reportTable.table.NormalizeMatrix();
        List bindings = this.findBindings(reportTable, labelIndex);
        return bindings.size() == 0 ? null : reportTable;
    }

    /**
     * Narrows the candidates in place to zero or one. A continuation table of the same kind as the
     * last bound template keeps only that template's binding, if exactly one exists. Otherwise
     * only unbound templates without a binding survive, except a sole candidate whose template is
     * bound and whose combined similarity exceeds 0.8. A header-matched template of the same kind
     * is preferred. Then only the first candidate is kept.
     */
    private void selectBindings(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex, List<BindingTable> bindings) {
        // Sorting uses BindingTable's natural ordering, which decides which candidate survives the
        // keep-first step below.
        Collections.sort(bindings);
        if (!StringUtils.isEmpty(reportTable.getFinReportKind()) && reportTable.isContinueTable() && this.lastTemplateTable != null && StringUtils.equals(reportTable.getFinReportKind(), this.lastTemplateTable.getFinReportKind())) {
            int matches = 0;
            WdTable lastTable = this.lastTemplateTable.getTable();
            for (BindingTable binding : bindings) {
                if (binding.getTable() == lastTable) {
                    ++matches;
                }
            }
            if (matches == 1) {
                for (int i = bindings.size() - 1; i > -1; --i) {
                    if (bindings.get(i).getTable() != lastTable) {
                        bindings.remove(i);
                    }
                }
                return;
            }
        }
        // size is the count before any removal, so the sole-candidate exception applies only when
        // the list started with one entry.
        int size = bindings.size();
        for (int i = size - 1; i > -1; --i) {
            BindingTable binding = bindings.get(i);
            TemplateTable templateTable = this.tableToTemplate.get(binding.getTable());
            if (size == 1 && templateTable.isBound() && binding.computeCombinedSimilarity() > 0.8D) {
                ;
            } else if (!templateTable.isBound() && binding.getBinding() == null) {
                ;
            } else {
                bindings.remove(i);
            }
        }
        BindingTable candidate;
        // Header-matched templates are tried in their own order; the first with a binding whose
        // kind equals the report's (or whose report kind is empty) wins.
        if (reportTable.templateTables != null && reportTable.templateTables.size() > 0) {
            BindingTable preferred = null;
            for (TemplateTable templateTable : reportTable.templateTables) {
                for (BindingTable binding : bindings) {
                    if (binding.getTable() == templateTable.getTable()) {
                        if (StringUtils.isEmpty(reportTable.getFinReportKind()) || StringUtils.equals(reportTable.getFinReportKind(), binding.getFinReportKind())) {
                            preferred = binding;
                            break;
                        }
                    }
                }
                if (preferred != null) {
                    break;
                }
            }
            if (preferred != null) {
                for (int i = bindings.size() - 1; i > -1; --i) {
                    candidate = bindings.get(i);
                    if (preferred != candidate) {
                        bindings.remove(i);
                    }
                }
            }
        }
        // Everything after index 0 is dropped, leaving the best-sorted survivor.
        for (int i = bindings.size() - 1; i > 0; --i) {
            BindingTable binding = bindings.get(i);
            bindings.remove(i);
        }
        if (bindings.size() > 0) {
            candidate = bindings.get(0);
            // The survivor is dropped only when exactly one of the two kinds is empty; for
            // example, report "利润表" against an empty template kind is dropped, but two different
            // non-empty kinds are kept.
            if (!StringUtils.equals(reportTable.getFinReportKind(), candidate.getFinReportKind()) && StringUtils.isEmpty(candidate.getFinReportKind()) != StringUtils.isEmpty(reportTable.getFinReportKind())) {
                bindings.remove(0);
            }
        }
    }

    /**
     * Only template tables containing a content control (sdt) are collected; each is normalized
     * and indexed by its WdTable for lookups from bindings.
     */
    private void collectTemplateTables() {
        this.templateTables = new ArrayList();
        this.tableToTemplate = new HashMap();
        for (XdmElement element : (List<XdmElement>) (List) XdmHelper.GetTypedChildren(this.templateDocument, WordDocument.tbl)) {
            WdTable table = (WdTable) element;
            if (XdmHelper.descendantAny(table, WordDocument.sdt) != null) {
                TemplateTable templateTable = new TemplateTable(table);
                table.NormalizeMatrix();
                this.templateTables.add(templateTable);
                this.tableToTemplate.put(table, templateTable);
            }
        }
    }

    /**
     * Like findBindings, but it always scans all templates, skips bound ones and does not store
     * the result on the report table.
     */
    private List<BindingTable> matchTemplates(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex) {
        ArrayList matches = new ArrayList();
        for (TemplateTable templateTable : this.templateTables) {
            if (!templateTable.isBound()) {
                BindingTable binding = templateTable.buildBindingTable(reportTable.table);
                if (binding.similarity > 0.5D) {
                    binding.setSecondSimilarity(binding.calcCellMatchRatio(reportTable.table));
                    matches.add(binding);
                }
            }
        }
        return matches;
    }

    /**
     * Scores the header-matched templates, or every template when there are none; bound templates
     * are scored too. Matches above 0.5 get a cell match ratio as second similarity and are stored
     * in reportTable.bindingTables.
     */
    private List<BindingTable> findBindings(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex) {
        List matches = new ArrayList();
        List candidates = reportTable.templateTables;
        if (candidates == null || candidates.size() == 0) {
            candidates = this.templateTables;
        }
        for (TemplateTable templateTable : (List<TemplateTable>) candidates) {
            BindingTable binding = templateTable.buildBindingTable(reportTable.table);
            if (binding.similarity > 0.5D) {
                binding.setSecondSimilarity(binding.calcCellMatchRatio(reportTable.table));
                matches.add(binding);
            }
        }
        reportTable.bindingTables = matches;
        return matches;
    }

    /**
     * Fills reportTable.templateTables in falling priority. A table under a non-recurring gains
     * and losses heading takes every template with such a heading. Otherwise, with a top header,
     * it first takes templates of the same kind and top header text, then any with the same top
     * header, then any of the same kind. A table without a top header gets none, so findBindings
     * falls back to all templates.
     */
    private void applyHeaderMatches(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex, List<TemplateTable> templates) {
        if (reportTable.getHeaderNode() != null && reportTable.getHeaderNode().getPureText().contains("非经常性损益")) {
            for (TemplateTable templateTable : templates) {
                if (templateTable.getHeaderNode() != null && templateTable.getHeaderNode().getPureText().contains("非经常性损益")) {
                    reportTable.addTemplateTable(templateTable);
                }
            }
            // If the non-recurring heading found templates, the top header rules are skipped.
            if (reportTable.templateTables != null && reportTable.templateTables.size() > 0) {
                return;
            }
        }
        if (reportTable.getTopHeader() != null) {
            String topText = reportTable.getTopHeader().getPureText();
            if (!StringUtils.isEmpty(topText)) {
                String finReportKind = reportTable.getFinReportKind();
                boolean matched = false;
                if (!StringUtils.isEmpty(finReportKind)) {
                    int size = templates.size();
                    for (int i = 0; i < size; ++i) {
                        TemplateTable templateTable = templates.get(i);
                        if (templateTable != null && StringUtils.equals(finReportKind, templateTable.getFinReportKind()) && templateTable.getTopHeader() != null && StringUtils.equals(topText, templateTable.getTopHeader().getPureText())) {
                            reportTable.addTemplateTable(templateTable);
                            matched = true;
                        }
                    }
                }
                if (!matched) {
                    List<TemplateTable> sameTop = new ArrayList<TemplateTable>();
                    int size = templates.size();
                    for (int i = 0; i < size; ++i) {
                        TemplateTable templateTable = templates.get(i);
                        if (templateTable != null && templateTable.getTopHeader() != null && StringUtils.equals(topText, templateTable.getTopHeader().getPureText())) {
                            sameTop.add(templateTable);
                            matched = true;
                        }
                    }
                    // Narrows the same-top set header by header from index 1, keeping the last
                    // non-empty set. For example, {A, B, C} where header 1 matches A and B, then
                    // header 2 matches none, yields A and B.
                    if (matched) {
                        List<TemplateTable> narrowed = new ArrayList<TemplateTable>();
                        int headerIndex = 1;
                        while (headerIndex < reportTable.getHeaders().length) {
                            String headerText = reportTable.getHeaders()[headerIndex].getPureText();
                            narrowed.clear();
                            for (TemplateTable templateTable : sameTop) {
                                if (templateTable != null && headerIndex < templateTable.getHeaders().length && StringUtils.equals(headerText, templateTable.getHeaders()[headerIndex].getPureText())) {
                                    narrowed.add(templateTable);
                                }
                            }
                            if (narrowed.size() <= 0) {
                                break;
                            }
                            sameTop.clear();
                            sameTop.addAll(narrowed);
                            ++headerIndex;
                        }
                        for (TemplateTable templateTable : sameTop) {
                            reportTable.addTemplateTable(templateTable);
                        }
                    }
                }
                if (!matched && !StringUtils.isEmpty(finReportKind)) {
                    int size = templates.size();
                    for (int i = 0; i < size; ++i) {
                        TemplateTable templateTable = templates.get(i);
                        if (templateTable != null && StringUtils.equals(finReportKind, templateTable.getFinReportKind())) {
                            reportTable.addTemplateTable(templateTable);
                            matched = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * A fresh filler is built for every bound table. Aliases come from template.ini in the
     * template path and are read once, then cached in aliasMap. Each pipe-separated name under a
     * key maps to that key, and the key maps to itself. For example, key K with value "X|Y" gives
     * X→K, Y→K, K→K. With no ini file the filler gets no overrides.
     */
    private void loadAliasesAndBind(TemplateBoundTable reportTable, ConceptLabelIndex2 labelIndex, BindingTable binding) {
        TemplateFiller filler = new TemplateFiller(this.reportDocument, this.templateDocument);
        String templatePath = this.reportSetting.getTemplatePath();
        File iniFile = new File(StorageGate.makePath(templatePath, "template.ini"));
        if (iniFile.exists()) {
            if (this.aliasMap == null) {
                try {
                    IniReader reader = new IniReader(iniFile.getAbsolutePath());
                    Map<String, String> aliases = new HashMap<String, String>();
                    for (String key : (List<String>) (List) reader.getKeys("alias")) {
                        key = key.intern();
                        String value = reader.getValue("alias", key);
                        String[] names = StringUtils.split(value, '|');
                        for (String name : names) {
                            aliases.put(name.intern(), key);
                        }
                        aliases.put(key, key);
                    }
                    this.aliasMap = aliases;
                    // On the first load an empty map is not applied, while later calls apply the
                    // cached map whatever its size.
                    if (this.aliasMap.size() > 0) {
                        filler.keywords.setOverrides(this.aliasMap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                filler.keywords.setOverrides(this.aliasMap);
            }
        }
        filler.fill(reportTable, binding);
    }

    /**
     * For each default-type page header of the report, opens its part through the package
     * relationship and parses it as a WordDocument. The inner text of each top-level element
     * becomes one line of a WdHeaderInfo, which is added to the label index. Any failure prints
     * its trace and skips only that header.
     */
    private void loadHeaderInfos(ConceptLabelIndex2 labelIndex) {
        List headers = this.reportDocument.getHeaders();
        if (headers != null && headers.size() != 0) {
            for (WdHeaderReference reference : (List<WdHeaderReference>) headers) {
                String headerType = reference.getHeaderType();
                if ("default".equals(headerType)) {
                    PackageRelationship relationship = this.summary.documentPart.getRelationship(reference.getRefId());
                    if (relationship != null) {
                        try {
                            WdHeaderInfo headerInfo = new WdHeaderInfo(headerType);
                            PackagePartName partName = PackagingURIHelper.createPartName(relationship.getTargetURI());
                            InputStream input = this.summary.opcPackage.getPart(partName).getInputStream();
                            WordDocument headerDocument = new WordDocument();
                            headerDocument.load(input);
                            for (XdmNode child = headerDocument.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                                if (child.isElement()) {
                                    headerInfo.addLine(child.getInnerText());
                                }
                            }
                            headerInfo.prepare();
                            labelIndex.headerInfos.add(headerInfo);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * If the template instance has no DTS, one is created with a file pointing at the taxonomy
     * schema. The entry document is used, or else the first schema among all documents, and the
     * file is added only when a schema is found. Non-empty settings then override scheme,
     * identifier and report dates. It also makes sure the prior-year end and start dates and three
     * prior-year periods exist.
     */
    private void initContexts(ConceptLabelIndex2 labelIndex) {
        XmtInstance instance = this.xmtTemplate.getInstance();
        List allDts = instance.getAllDts();
        if (allDts.size() == 0) {
            XmtDts dts = new XmtDts(instance);
            allDts.add(dts);
            XmtFile xmtFile = new XmtFile(dts);
            xmtFile.localFile = HttpUtility.toLocalPath(this.taxonomySet.getEntryFile());
            IXbrlDocument document = this.taxonomySet.getDocument(this.taxonomySet.getEntryFile());
            if (!(document instanceof XbrlSchema)) {
                IXbrlDocument[] documents = this.taxonomySet.getDocuments();
                for (int i = 0; i < documents.length; ++i) {
                    IXbrlDocument candidate = documents[i];
                    if (candidate instanceof XbrlSchema) {
                        document = candidate;
                        break;
                    }
                }
            }
            if (document instanceof XbrlSchema) {
                XbrlSchema schema = (XbrlSchema) document;
                // The schema's base URI replaces the entry-file path set above.
                xmtFile.localFile = HttpUtility.toLocalPath(document.getBaseURI());
                xmtFile.namespaceURI = schema.getTargetNamespace();
                xmtFile.prefix = schema.getPrefixOfNamespace(xmtFile.namespaceURI);
                dts.getFiles().add(xmtFile);
            }
        }
        XmtContexts contexts = this.xmtTemplate.getInstance().getContexts();
        if (!StringUtils.isEmpty(this.reportSetting.getDefaultScheme())) {
            contexts.scheme = this.reportSetting.getDefaultScheme();
        }
        if (!StringUtils.isEmpty(this.reportSetting.getDefaultIdentifier())) {
            contexts.company = this.reportSetting.getDefaultIdentifier();
        }
        if (!StringUtils.isEmpty(this.reportSetting.getReportStartDate())) {
            contexts.reportStartDate = this.reportSetting.getReportStartDate();
        }
        if (!StringUtils.isEmpty(this.reportSetting.getReportEndDate())) {
            contexts.reportEndDate = this.reportSetting.getReportEndDate();
        }
        // "上年末" (prior year end) and "上年初" (prior year start) are computed from the report date
        // when not configured.
        if (contexts.getConfigDate("上年末") == null) {
            XmtPeriodDate lastYearEnd = new XmtPeriodDate(contexts);
            lastYearEnd.name = "上年末";
            lastYearEnd.calcMethod = XPathDateSpan.MinusP1Y1231;
            contexts.addPeriodDate(lastYearEnd);
        }
        if (contexts.getConfigDate("上年初") == null) {
            XmtPeriodDate lastYearStart = new XmtPeriodDate(contexts);
            lastYearStart.name = "上年初";
            lastYearStart.calcMethod = XPathDateSpan.MinusP1Y0101;
            contexts.addPeriodDate(lastYearStart);
        }
        XmtPeriod lastYearEndPeriod = null;
        XmtPeriod lastYearPeriod = null;
        XmtPeriod lastYearStartPeriod = null;
        List periods = contexts.getPeriods();
        // Periods are classed by name: prior-year closing or opening figures as the year-end
        // instant, prior period or prior year as the year duration, and prior-year or prior-period
        // opening as the start instant. When several match, the last one wins.
        for (XmtPeriod period : (List<XmtPeriod>) periods) {
            if (!"上年期末数".equals(period.name) && !"年初数".equals(period.name)) {
                if (!"上期数".equals(period.name) && !"上年数".equals(period.name)) {
                    if ("上年年初数".equals(period.name) || "上期期初数".equals(period.name)) {
                        lastYearStartPeriod = period;
                    }
                } else {
                    lastYearPeriod = period;
                }
            } else {
                lastYearEndPeriod = period;
            }
        }
        // Missing periods are created on the date names above: two instants and one duration from
        // prior year start to prior year end.
        if (lastYearEndPeriod == null) {
            lastYearEndPeriod = new XmtPeriod(contexts);
            lastYearEndPeriod.instant = "上年末";
            lastYearEndPeriod.name = "上年期末数";
            contexts.addPeriod(lastYearEndPeriod);
        }
        if (lastYearStartPeriod == null) {
            lastYearStartPeriod = new XmtPeriod(contexts);
            lastYearStartPeriod.instant = "上年初";
            lastYearStartPeriod.name = "上年年初数";
            contexts.addPeriod(lastYearStartPeriod);
        }
        if (lastYearPeriod == null) {
            lastYearPeriod = new XmtPeriod(contexts);
            lastYearPeriod.startDate = "上年初";
            lastYearPeriod.endDate = "上年末";
            lastYearPeriod.name = "上年数";
            contexts.addPeriod(lastYearPeriod);
        }
        // The names of the three resolved periods are stored on the label index for later lookups.
        labelIndex.sheetName = lastYearEndPeriod.name;
        labelIndex.tableTitle = lastYearPeriod.name;
        labelIndex.rowTitle = lastYearStartPeriod.name;
    }

    /**
     * The header node is the outline node just before the first node that lies after the table or
     * marks an end. For example, with nodes at orders 10, 25 and 60 and a table at 30, the header
     * is the node at 25. A heading naming a balance sheet, income statement, cash flow statement
     * or equity-change statement sets the kind. Under a financial statements heading, sibling text
     * is scanned as well. Tables whose document order is -1 are left alone.
     */
    private void setFinReportKindFromOutline(BaseTable table, List<OutlineNode> nodes, boolean isTemplate) {
        int documentOrder = table.getTable().getDocumentOrder();
        if (documentOrder != -1) {
            OutlineNode previous = null;
            for (OutlineNode node : nodes) {
                if (node.getOrder() > documentOrder || node.isEnd()) {
                    table.setHeaderNode(previous);
                    // With no previous node the loop keeps going, so the next qualifying node can
                    // still set a header.
                    if (previous != null) {
                        String text = previous.getPureText();
                        if (text.contains("资产负债表") || text.contains("利润表") || text.contains("现金流量表") || text.contains("权益变动表")) {
                            table.setFinReportKind(text, this.consolidatedSeen);
                            if (!isTemplate) {
                                // Only report tables raise the flag, and once true it stays true
                                // for the rest of the run, so later tables are classified knowing
                                // consolidated statements came earlier.
                                this.consolidatedSeen = this.consolidatedSeen || table.isConsolidated();
                            }
                        }
                        if (text.contains("财务报表") || previous.getParentNode() != null && previous.getParentNode().getPureText().contains("财务报表")) {
                            this.scanFinReportKind(table, (XdmNode) previous.getTag(), isTemplate);
                        }
                        return;
                    }
                }
                previous = node;
            }
        }
    }

    /**
     * Walks forward from the heading's node through its siblings until the table itself, a node
     * not before it, or the end. Every non-table node whose trimmed text names one of the four
     * statement kinds sets the kind. A later match overwrites an earlier one, so the text closest
     * to the table decides.
     */
    private void scanFinReportKind(BaseTable table, XdmNode start, boolean isTemplate) {
        WdTable wdTable = table.getTable();
        int scanned = 0;
        int documentOrder = table.getTable().getDocumentOrder();
        XdmNode node = start;
        while (node != null && node != wdTable && node.getDocumentOrder() < documentOrder && scanned <= 100) {
            if (!(node instanceof WdTable)) {
                String text = node.getInnerText().trim();
                if (text.contains("资产负债表") || text.contains("利润表") || text.contains("现金流量表") || text.contains("权益变动表")) {
                    table.setFinReportKind(text, this.consolidatedSeen);
                    if (!isTemplate) {
                        this.consolidatedSeen = this.consolidatedSeen || table.isConsolidated();
                    }
                }
            }
            node = node.getNextSibling();
        }
    }

    final TagSummary summary;
    final WordDocument reportDocument;
    final WordDocument templateDocument;
    final XmtTemplate xmtTemplate;
    final DocumentMapping documentMapping;
    final TaxonomySet taxonomySet;
    final ReportSetting reportSetting;
    private OutlineTree reportOutlineTree;
    private OutlineTree templateOutlineTree;
    private List<OutlineNode> reportOutlineNodes;
    private List<OutlineNode> templateOutlineNodes;
    /**
     * The template table bound most recently; selectBindings uses it to keep continuation tables
     * on the same template.
     */
    private TemplateTable lastTemplateTable;
    /**
     * Template tables containing content controls, in template document order.
     */
    private List<TemplateTable> templateTables;
    /**
     * Maps each collected WdTable back to its TemplateTable so bindings can reach the bound flag
     * and kind.
     */
    private Map<WdTable, TemplateTable> tableToTemplate;
    /**
     * Alias to key map from template.ini; null until read successfully, then reused for every
     * later table.
     */
    private Map<String, String> aliasMap;
    /**
     * Reset at the start of each run and raised once a consolidated report table is classified;
     * passed into every later kind assignment.
     */
    private boolean consolidatedSeen;
}
