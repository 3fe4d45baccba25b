/*
 * Transfers tags from a source table, whose cells carry content controls, onto a second table in a
 * Word document by wrapping the matched target cells and rows in new content controls. bind stores
 * the pair and, when the document mapping has items, runs applyMappings. applyMappings builds a
 * logic grid (TagSheet) of the source table's mapped and labelled cells and a fact grid
 * (TableGrid) of the target table's non-empty cells, and links the two through fillFrom. It then
 * wraps, in this order, primary cells, tuple rows, loop rows and single-match cells. Unit and
 * currency text in a paragraph near the target table is split into its own run and tagged as well.
 * Both grids live in instance fields only for one applyMappings call and are set to null when it
 * ends.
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
import org.xbrl.word.tagging.IWordControl;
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
import org.xbrl.word.template.mapping.MapPlaceholder;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

/**
 * One instance works on the document pair given to the constructor. bind can be called again for
 * further table pairs, but tuples and hasTuple are instance state that nothing here clears, so
 * tuples found for one table are still present when the next table is processed.
 */
class TableMappingFiller
{
  /**
   * section is the table that receives new content controls and supplies the fact grid; binding is
   * the table whose existing content controls supply the source tags. Both are set only by bind.
   */
  private TemplateBoundTable section;
  private BindingTable binding;
  private DocumentMapping mapping;
  private XmtTemplate template;
  private Boolean enabled;

  /**
   * Normalizes cell labels for both grids so that labels from the two tables can be compared; the
   * constructor adds one extra label before any normalization happens.
   */
  final LabelNameTable context = new LabelNameTable();

  private TemplateBoundTable currentSection;
  private BindingTable currentBinding;
  private List<IMapInfo> mapInfos;
  /**
   * document creates and registers every new content control; workDocument supplies the template,
   * the mapping and the lookup of existing controls by name.
   */
  private final WordDocument document;
  private final WordDocument workDocument;
  /**
   * Both grids are indexed [logical row][logical column]. logicGrid holds one CellMapping per
   * mapped or non-empty source cell, and factGrid holds one CellPosition per non-empty target
   * cell.
   */
  private TagSheet logicGrid;
  private TableGrid factGrid;
  /**
   * hasTuple is set when any collected map info has type Tuple. wrapTupleRows and the
   * single-winner branch of the matching methods read these two fields.
   */
  private boolean hasTuple;
  private List<MapTuple> tuples;

  /**
   * Null arguments are ignored and leave the stored pair unchanged, so nothing is wrapped until a
   * call with two valid tables.
   */
  public void bind(TemplateBoundTable section, BindingTable bind)
  {
    if (section == null || bind == null)
      return;
    this.section = section;
    this.binding = bind;
    bindCurrent();
  }

  /**
   * The template and mapping come from wordDoc, not from doc; doc is used only to create and
   * register new controls.
   */
  TableMappingFiller(WordDocument doc, WordDocument wordDoc)
  {
    this.document = doc;
    this.workDocument = wordDoc;
    template = wordDoc.getTemplate();
    mapping = wordDoc.getMapping();
    context.add("实收资本（或股本）");
  }

  private void bindCurrent()
  {
    bindSection(section, binding);
  }

  public Boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled(Boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Nothing is done when the mapping's item list is null or empty; the grids then stay null.
   */
  private void bindSection(TemplateBoundTable section, BindingTable b)
  {
    DocumentMapping mapping = this.mapping;
    if (mapping.getMapItems() == null || mapping.getMapItems().size() == 0)
      return;
    applyMappings(section, b);
  }

  /**
   * Collects the unit and multiplier references of every MapItemType bound to a logic-grid cell,
   * whether the cell holds one map info or a List of them. The unit paragraph is tagged only when
   * at least one of the two sets holds exactly one distinct id. This must run while logicGrid is
   * still built, since it reads logicGrid.rows directly.
   */
  private void applyUnitLabels(TemplateBoundTable section, BindingTable binding2)
  {
    Set<String> keySet1 = new HashSet<String>();
    Set<String> keySet2 = new HashSet<String>();

    int rCount = logicGrid.rows.length;
    for (int i = 0; i < rCount; i++)
    {
      TagRow row = logicGrid.rows[i];
      int cellCount = row.cells.length;
      for (int j = 0; j < cellCount; j++)
      {
        CellMapping cell = row.cells[j];
        if (cell == null || cell.mapInfo == null)
          continue;

        Object mapInfo = cell.mapInfo;
        if (mapInfo instanceof IMapInfo)
        {
          if (mapInfo instanceof MapItemType)
          {
            MapItemType mi = (MapItemType) mapInfo;
            String id = mi.getUnitRef();
            if (!StringUtils.isEmpty(id))
            {
              keySet1.add(id);
            }
            id = mi.getMulRef();
            if (!StringUtils.isEmpty(id))
            {
              keySet2.add(id);
            }
          }
        }
        else if (mapInfo instanceof List)
        {
          @SuppressWarnings("unchecked")
          List<Object> list = (List<Object>) mapInfo;
          for (Object o : list)
          {
            if (o instanceof MapItemType)
            {
              MapItemType mi = (MapItemType) o;
              String id = mi.getUnitRef();
              if (!StringUtils.isEmpty(id))
              {
                keySet1.add(id);
              }
              id = mi.getMulRef();
              if (!StringUtils.isEmpty(id))
              {
                keySet2.add(id);
              }
            }
          }
        } // end if...
      } // end for j
    } // end for i

    // When one set has exactly one id and the other has several, the id taken from the larger set
    // is whichever the HashSet iterator returns first. An empty set gives null, and
    // splitUnitCurrency then skips that part.
    if (keySet1.size() == 1 || keySet2.size() == 1)
    {
      WdParagraph p = findUnitParagraph(section);
      if (p != null)
      {
        String id1 = null;
        if (keySet1.size() > 0)
        {
          id1 = keySet1.iterator().next();
        }
        String id2 = null;
        if (keySet2.size() > 0)
        {
          id2 = keySet2.iterator().next();
        }
        // The argument order matters: the unitRef id arrives as currencyId and the mulRef id as
        // unitId. The text after 币种 is therefore tagged with the unitRef, and the text after 单位
        // with the mulRef.
        splitUnitCurrency(p, id1, id2);
      }
    }
  }

  /**
   * Finds the values that follow the keywords 单位 and 币种 in the paragraph text and tags each one
   * whose id and value are both non-empty. Example: "单位：元 币种：人民币" loses its space, is cut at
   * position 0, and loses both colon forms to give "单位元币种人民币". Then p1 = 0 and p2 = 3, so unit =
   * substring(2, 3) = "元" and currency = substring(5) = "人民币".
   */
  private void splitUnitCurrency(WdParagraph p, String currencyId, String unitId)
  {
    String pt = p.getInnerText();
    pt = StringUtils.remove(pt, " ");
    pt = StringUtils.remove(pt, "　"); // 全角空格

    String unit = null, currency = null;
    int pos, p1, p2;
    pos = pt.indexOf("单位");
    p1 = pos;
    p2 = pt.indexOf("币种");
    // Integer.MAX_VALUE stands for a missing keyword so that Math.min picks whichever keyword
    // comes first. If neither keyword occurs, the method returns without changes.
    if (p1 == -1)
      p1 = Integer.MAX_VALUE;
    if (p2 == -1)
      p2 = Integer.MAX_VALUE;
    pos = Math.min(p1, p2);
    if (pos == Integer.MAX_VALUE)
      return;

    // Text before the first keyword is dropped, and both the full-width and the ASCII colon are
    // removed, so positions are recomputed below on the shortened text.
    pt = pt.substring(pos);
    pt = StringUtils.remove(pt, (char) 0xFF1A);
    pt = StringUtils.remove(pt, (char) 0x3A);

    pos = pt.indexOf("单位");
    p1 = pos;
    p2 = pt.indexOf("币种");
    // Each value runs from two characters after its keyword (the keyword length) up to the other
    // keyword if that keyword comes later, and otherwise to the end of the text.
    if (pos != -1)
    {
      if (p2 > p1)
        unit = pt.substring(p1 + 2, p2);
      else
        unit = pt.substring(p1 + 2);
    }
    if (p2 != -1)
    {
      if (p1 > p2)
        currency = pt.substring(p2 + 2, p1);
      else
        currency = pt.substring(p2 + 2);
    }

    // Tagging works on the real paragraph runs, so a value is found only if it appears in a single
    // run exactly as extracted here. Spaces and colons were removed only from this local copy.
    if (!StringUtils.isEmpty(unitId) && p1 != -1 && !StringUtils.isEmpty(unit))
    {
      wrapTextInTag(p, "单位", unit, unitId);
    }
    if (!StringUtils.isEmpty(currencyId) && p2 != -1 && !StringUtils.isEmpty(currency))
    {
      wrapTextInTag(p, "币种", currency, currencyId);
    }
  }

  /**
   * Wraps the first occurrence of textToTag, in each run that also contains token, inside a new
   * w:sdt whose w:tag value is sourceTag. The run is split into before, tagged and after parts.
   */
  private void wrapTextInTag(WdParagraph p, String token, String textToTag,
      String sourceTag)
  {
    XdmDocument doc = p.getOwnerDocument();
    boolean normalized = "true".equals(p.getAttributeValue("normalized"));
    List<XdmElement> runs = XdmHelper.getElementsByTagName(p, WordDocument.sdt);
    // If any existing sdt in the paragraph already holds exactly this text, the paragraph is left
    // untouched, so repeated calls do not wrap the same value twice.
    for (XdmElement sdt : runs)
    {
      String text = sdt.getInnerText();
      if (StringUtils.equals(textToTag, text))
        return;
    }

    runs = XdmHelper.getElementsByTagName(p, WordDocument.r);
    // A paragraph not yet marked normalized has all its runs merged into the first one, so a value
    // split across runs becomes findable. The attribute normalized="true" limits this merge to
    // once per paragraph. A paragraph with no runs is left as it is.
    if (!normalized)
    {
      if (runs == null || runs.size() == 0)
        return;

      if (runs.size() > 1)
      {
        XdmElement r = runs.get(0);
        XdmElement t = r.element(WordDocument.t);
        if (t == null)
        {
          t = doc.createElement("w", "t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
          r.appendChild(t);
        }

        // The text of runs 2..n is appended to the first run's w:t, which is created if absent,
        // and those runs are removed, so the merged run keeps only the first run's properties.
        // xml:space="preserve" keeps leading and trailing spaces of the joined text.
        for (int i = 1; i < runs.size(); i++)
        {
          t.appendText(runs.get(i).getInnerText());
          p.removeChild(runs.get(i));
        }// end for
        t.setAttribute(WordDocument.xmlSpace, "preserve");
      }

      p.setAttribute("normalized", "true");
      runs = XdmHelper.getElementsByTagName(p, WordDocument.r);
    }

    // Every run that contains both the token and the value is processed, so a paragraph with
    // several such runs gets several controls.
    for (XdmElement r : runs)
    {
      String text = r.getInnerText();
      if (!text.contains(token))
        continue;

      if (!text.contains(textToTag))
        continue;

      // indexOf finds the first occurrence of the value anywhere in the run, which need not be the
      // one after the token. Example: run "单位元" with value "元" gives p1 = "单位" and p2 = "".
      int pos = text.indexOf(textToTag);
      String p1 = text.substring(0, pos);
      String p2 = text.substring(pos + textToTag.length());

      // The before and after clones copy the whole run, properties included, and each gets its own
      // w:t text. A clone holds empty text when the value sits at either end of the run.
      XdmElement r1 = cloneElement(r);
      XdmElement t1 = r1.element(WordDocument.t);
      t1.setInnerText(p1);
      p.insertBefore(r1, r);

      XdmElement r2 = cloneElement(r);
      XdmElement t2 = r2.element(WordDocument.t);
      t2.setInnerText(p2);
      p.insertAfter(r2, r);

      XdmElement t = r.element(WordDocument.t);
      t.setInnerText(textToTag);

      // Builds w:sdt, containing w:sdtPr/w:tag with val=sourceTag and an empty w:sdtContent, all
      // in the WordprocessingML main namespace.
      XdmElement sdt = doc.createElement("w", "sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

      XdmElement sdtpr = doc.createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
      sdt.appendChild(sdtpr);

      XdmElement tag = doc.createElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
      tag.setAttribute(WordDocument.val, sourceTag);
      sdtpr.appendChild(tag);

      XdmElement sdtcontent = doc.createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
      sdt.appendChild(sdtcontent);

      // The sdt is inserted at the run's position first and the run is then moved into sdtContent,
      // so the tagged text stays between the before and after clones.
      p.insertBefore(sdt, r);
      sdtcontent.appendChild(r);

      // The new sdt is registered with document only when the created element is a
      // WdContentControl; otherwise it stays in the XML unregistered.
      if (sdt instanceof WdContentControl)
      {
        document.addNewTagControls((WdContentControl) sdt);
      }
    }
  }

  /**
   * Deep-imports the run into its own owner document to get a detached copy. On any exception it
   * prints the stack trace and returns r itself.
   */
  private XdmElement cloneElement(XdmElement r)
  {
    XdmElement r1 = null;
    try
    {
      XdmNode node = r.getOwnerDocument().importNode(r, true);
      r1 = (XdmElement) node;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      r1 = r;
    }

    return r1;
  }

  /**
   * Looks for the unit paragraph just before the section's table. It walks back over at most four
   * preceding siblings, stops at anything earlier in document order than the section header, and
   * accepts the first paragraph containing 单位 or 元.
   */
  private WdParagraph findUnitParagraph(TemplateBoundTable section)
  {
    WdParagraph p = null;
    OutlineNode hdr = section.getHeaderNode();
    if (hdr != null)
    {
      p = hdr.getTag() instanceof WdParagraph ? (WdParagraph) hdr.getTag() : null;
    }
    if (p == null && section.getTopHeader() != null)
    {
      hdr = section.getTopHeader();
      p = hdr != null ? (hdr.getTag() instanceof WdParagraph ? (WdParagraph) hdr
          .getTag() : null) : null;
    }

    // The document order of the header paragraph (the section header, else the top header) is the
    // lower bound of the search; with no header paragraph, top stays 0.
    int top = 0;
    if (p != null)
    {
      top = p.getDocumentOrder();
    }

    // 查找单位段落
    int count = 0;
    WdTable table = section.getTable();
    WdParagraph p1 = null;
    XdmNode prev = table.getPreviousSibling();
    // count is checked after the candidate has been examined, so the fourth sibling is still
    // tested before the loop stops.
    while (prev != null)
    {
      count++;
      if (prev.getDocumentOrder() < top)
        break;
      if (prev instanceof WdParagraph)
      {
        String text = prev.getInnerText();
        if (text.contains("单位") || text.contains("元"))
        {
          p1 = (WdParagraph) prev;
          break;
        }
      }

      if (count > 3) // 不查找3个表上面的元素
        break;
      prev = prev.getPreviousSibling();
    }
    // When nothing is found and the table is the first tbl inside a content control, the same
    // bounded search is repeated from the sdt's previous sibling, because the table's own siblings
    // lie inside the sdtContent.
    if (p1 == null)
    {
      if (table.getParent().getLocalName().equals("sdtContent"))
      {
        XdmElement sdt = XdmHelper.getAncestorElement(table, "sdt");
        if (sdt != null)
        {
          count = 0;
          List tbl = XdmHelper.GetTypedChildren(sdt, "tbl");
          if (tbl != null && tbl.size() > 0)
          {
            Object o = tbl.get(0);
            if (o == table)
            {
              prev = sdt.getPreviousSibling();
              while (prev != null)
              {
                count++;
                if (prev.getDocumentOrder() < top)
                  break;
                if (prev instanceof WdParagraph)
                {
                  String text = prev.getInnerText();
                  if (text.contains("单位") || text.contains("元"))
                  {
                    return (WdParagraph) prev;
                  }
                }

                if (count > 3) // 不查找3个表上面的元素
                  break;
                prev = prev.getPreviousSibling();
              }
            }
          }
        }
      }
    }
    return p1;
  }

  /**
   * Returns the named control only when it lies inside the binding table, so controls with the
   * same name elsewhere in the document are ignored; otherwise it returns null.
   */
  private WdContentControl findContentControl(String name)
  {
    WdContentControl ctrl = workDocument.getRealContentControl(name);
    if (ctrl != null && ctrl.isDecedantOf(binding.table))
      return ctrl;
    return null;
  }

  /**
   * Builds logicGrid from the binding table and returns every map info found, in first-seen order
   * and without duplicates: row move-target tags, cell tags, and their ancestors below the
   * DocumentMapping root. wrapTupleRows later uses this order to split the map infos into those
   * before and those after a tuple.
   */
  private List<IMapInfo> buildLogicGrid(final BindingTable binding, DocumentMapping section)
  {
    List<IMapInfo> list = new ArrayList<IMapInfo>();
    WdTable wdtbl = binding.table;
    List<WdLogicRow> rows = wdtbl.getLogicRows();
    int count = wdtbl.getLogicRows().size();
    // The grid is as wide as the widest logical row, and at least 1; each TagRow, however, is
    // sized to its own row's cell count.
    int colCount = 1;
    for (WdLogicRow r : rows)
    {
      int cnt = r.getCells().size();
      if (colCount < cnt)
        colCount = cnt;
    }
    logicGrid = new TagSheet(count, colCount);
    for (int i = 0; i < count; i++)
    {
      WdLogicRow row = rows.get(i);
      if (row == null)
        continue;
      // A row-level control (move target) adds its tag's mapping to the list even though no
      // CellMapping records it.
      WdRow tRow = wdtbl.getRow(i);
      if (tRow != null)
      {
        WdContentControl ctrl = tRow.getMoveTargetControl();
        if (ctrl != null)
        {
          String tag = ctrl.getTag();
          IMapInfo mapInfo = section.getMapping(tag);
          if (mapInfo != null && !list.contains(mapInfo))
            list.add(mapInfo);
        }
      }

      int colCount2 = row.getCells().size();
      TagRow tagRow = new TagRow(colCount2);
      logicGrid.rows[i] = tagRow;

      for (int j = 0; j < colCount2; j++)
      {
        WdLogicCell cell = row.get(j);
        if (cell == null)
          continue;

        String cellText = cell.getPureText();
        if (cellText != null)
        {
          cellText = cellText.trim();
        }

        CellMapping m = null;

        // 单元格绑定的映射标签
        String[] cellTags = this.getSourceTags(cell);
        // Each tag that resolves to a map info is added to the cell, and tags without a mapping
        // are skipped. The CellMapping is created on the first tag that resolves.
        if (cellTags != null && cellTags.length != 0)
        {
          for (String bindTag : cellTags)
          {
            IMapInfo mapInfo = section.getMapping(bindTag);
            if (mapInfo != null)
            {
              // 至少包含一个单元格有关联且可绑定的字段
              if (m == null)
              {
                m = new CellMapping();
                m.cell = cell.getPrimaryCell();
              }

              m.addMapInfo(mapInfo);
              if (!list.contains(mapInfo))
              {
                list.add(mapInfo);
              }

              // Ancestors are added so that the tuple and loop containers of a mapped cell appear
              // in the list even when no cell carries their tag directly.
              IMapInfo parent = mapInfo.getParent();
              while (parent != null)
              {
                if (parent instanceof DocumentMapping)
                  break;
                if (!list.contains(parent))
                {
                  list.add(parent);
                }
                parent = parent.getParent();
              }
            }
          } // end for cellTags ..
        }

        cellText = CLRString.trimAll(cellText);
        boolean emptyCell = StringUtils.isEmpty(cellText);
        // A cell with neither a mapping nor text stays null in the grid; a cell with text only is
        // kept as a label for the matching methods.
        if (m == null && emptyCell)
          continue;
        if (m == null)
        {
          m = new CellMapping();
          m.cell = cell.getPrimaryCell();
        }
        // The logical row and column are recorded. The text is null for an empty cell and the
        // normalized label otherwise.
        m.rowIndex = i;
        m.colIndex = j;

        // normalize text
        m.text = emptyCell ? null : context.normalizeLabel(cellText);
        tagRow.cells[j] = m;
      }
    }

    return list;
  }

  /**
   * Builds factGrid from the section table, with one CellPosition for each logical cell whose text
   * is non-empty after trimming; it records the primary cell and the normalized label. Null logic
   * rows stay null in the grid, and so do empty cells.
   */
  private void buildFactGrid(TemplateBoundTable section)
  {
    List<WdLogicRow> rows = section.table.getLogicRows();
    int count = rows.size();

    int colCount = 1;
    for (int i = 0; i < count; i++)
    {
      WdLogicRow row = rows.get(i);
      if (row == null)
        continue;
      int cnt = row.getCells().size();
      if (cnt > colCount)
        colCount = cnt;
    }

    this.factGrid = new TableGrid(count, colCount);

    for (int i = 0; i < count; i++)
    {
      WdLogicRow row = rows.get(i);
      if (row == null)
        continue;
      int colCount2 = row.getCells().size();

      TableRow tableRow = new TableRow(colCount2);
      factGrid.rows[i] = tableRow;
      for (int j = 0; j < colCount2; j++)
      {
        WdLogicCell cell = row.get(j);
        if (cell == null)
          continue;

        String cellText = cell.getPureText();
        if (cellText != null)
          cellText = CLRString.trimAll(cellText);
        if (!StringUtils.isEmpty(cellText))
        {
          CellPosition c = new CellPosition();
          c.cell = cell.getPrimaryCell();
          c.row = i;
          c.column = j;
          // normalize text
          c.text = this.context.normalizeLabel(trimWhitespace(cellText));
          tableRow.cells[j] = c;
        }
      }
    }
  }

  /**
   * Scratch buffers shared by all calls; each trimWhitespace call overwrites textBuffer.
   */
  private StringBuilder textBuffer = new StringBuilder();
  private static final Logger log = LoggerFactory.getLogger(TableMappingFiller.class);
  private StringBuilder workBuffer = new StringBuilder();

  /**
   * Strips from both ends the characters that XbrlBuilderBase.isWhitespace accepts. Null gives an
   * empty string. Example: if spaces are accepted, "  ab " gives "ab" after three deletions.
   */
  public String trimWhitespace(String text)
  {
    if (text == null)
      return "";

    textBuffer.setLength(0);
    textBuffer.append(text);

    int pos;
    for (pos = textBuffer.length() - 1; pos > -1; --pos)
    {
      char c = textBuffer.charAt(pos);
      if (!XbrlBuilderBase.isWhitespace(c))
        break;
      textBuffer.delete(pos, pos + 1);
    }

    while (textBuffer.length() > 0)
    {
      char c = textBuffer.charAt(0);
      if (!XbrlBuilderBase.isWhitespace(c))
        break;
      textBuffer.delete(0, 1);
    }

    // Equal length means no character was deleted, so the input instance is returned instead of a
    // copy.
    if (textBuffer.length() == text.length())
      return text;
    return textBuffer.toString();
  }

  /**
   * Runs the whole transfer for one pair, in an order that matters. First the grids are built and
   * linked by fillFrom, and tuples are collected. Then come wrapPrimaryCells and wrapTupleRows,
   * prepare, the wrapping for each mapping, and the unit labels while logicGrid still exists. Last
   * come the post-pass over the grid, the table reset and the release of both grids.
   */
  private void applyMappings(TemplateBoundTable section, BindingTable binding)
  {
    this.currentSection = section;
    this.currentBinding = binding;

    DocumentMapping mapping = this.mapping;
    List<IMapInfo> mappings = this.buildLogicGrid(binding, mapping);
    this.mapInfos = mappings;
    this.buildFactGrid(section);
    // Links the two grids; it must run after both grids are built and before any step that reads
    // cell bindings or spans.
    this.logicGrid.fillFrom(this.factGrid, section);
    // Tuple map infos are appended to the shared tuples list; hasTuple turns on for any
    // Tuple-typed entry, even one that is not a MapTuple.
    for (IMapInfo mapInfo : mappings)
    {
      if (mapInfo.getMapType() == MapType.Tuple)
      {
        this.hasTuple = true;
        if (mapInfo instanceof MapTuple)
        {
          if (tuples == null)
          {
            tuples = new ArrayList<MapTuple>();
          }
          tuples.add((MapTuple) mapInfo);
        }
      }
    }

    // Runs before wrapTupleRows, which treats a target row holding any target control as occupied.
    wrapPrimaryCells(section, binding, mapping);

    if (tuples != null)
    {
      for (MapTuple tupleMap : tuples)
      {
        this.wrapTupleRows(tupleMap);
      }
    }

    // prepare runs after the tuple wrapping and before controls are looked up by name. The loop
    // handles each collected map info whose control is found inside the binding table; lookup
    // failures are printed and skipped.
    this.logicGrid.prepare();
    for (IMapInfo mapInfo : mappings)
    {
      WdContentControl ctrl;
      try
      {
        ctrl = findContentControl(mapInfo.getName());
        if (ctrl == null)
        {
          continue;
        }
      }
      catch (Throwable ex)
      {
        System.err.println(ex.getMessage());
        continue;
      }

      MapType mapType = mapInfo.getMapType();
      switch (mapType)
      {
      case Tuple:
      case Loop:
        wrapLoopRows(section, binding, ctrl, mapInfo);
        break;
      default:
        // Non-tuple mappings are located by the grid position of the control's cell. For
        // out-of-range positions, break only leaves the switch, so the loop goes on with the next
        // mapping.
        WdCell cell = ctrl.getControlCell();
        int rowIndex = cell.getRowIndex();
        int cellIndex = cell.getColumnIndex();

        if (rowIndex >= logicGrid.rows.length)
          break;
        TagRow tagRow = logicGrid.rows[rowIndex];
        if (cellIndex >= tagRow.cells.length)
          break;

        // Only a cell with exactly one candidate span gets wrapped; with zero or several
        // candidates the target is left untouched.
        CellMapping targetCell = tagRow.cells[cellIndex];
        if (targetCell == null)
        {
          System.out.println("Should not occur, cell not found!");
          continue;
        }

        // 必须唯一映射单元格才包装
        if (targetCell.spans != null && targetCell.spans.length == 1)
        {
          wrapCellContent(targetCell.spans[0], ctrl);
        }
        break;
      }
    } // end for

    // Unit labelling may fail: any Throwable is printed, and the post-pass below still runs.
    try
    {
      this.applyUnitLabels(section, binding);
    }
    catch (Throwable ex)
    {
      System.out.println(ex.getMessage());
      ex.printStackTrace();
    }

    // Post-pass over every logic cell. A cell with exactly one binding wraps that target cell in a
    // control carrying the source cell's tag, unless the target already has a control. A cell in
    // the first three logic rows with no bindings, whose source tag maps to a MapPlaceholder,
    // wraps the target cell at the same row and column under the placeholder's name.
    for (TagRow row : this.logicGrid.rows)
    {
      for (CellMapping cell : row.cells)
      {
        if (cell == null)
          continue;
        if (cell.bindings != null && cell.bindings.length == 1)
        {
          WdCell wc = cell.bindings[0].cell;
          if (wc != null && wc.getTargetControl() == null
              && cell.cell != null && cell.cell.getTargetControl() != null)
          {
            String tag = cell.cell.getTargetControl().getSourceTag();
            WdContentControl ctrl = this.document.createContentControl(tag);
            XdmElement content = ctrl.getContent();
            wc.getParent().insertBefore(ctrl, wc);
            content.appendChild(wc);
            wc.clearCache();
            document.addNewTagControls(ctrl);
          }
        }
        else if (cell.rowIndex < 3 && cell.bindings == null && cell.cell != null
            && cell.cell.getTargetControl() != null)
        {
          String tag = cell.cell.getTargetControl().getSourceTag();
          IMapInfo mapInfo = this.mapping.getMapping(tag);
          if (mapInfo != null && mapInfo instanceof MapPlaceholder)
          {
            tag = mapInfo.getName();
            WdTable table = this.section.getTable();
            WdLogicCell lc = table.getLogicTable().getCell(cell.rowIndex,
                cell.colIndex);
            if (lc != null)
            {
              WdCell wc = lc.getPrimaryCell();
              WdContentControl ctrl = this.document.createContentControl(tag);
              XdmElement content = ctrl.getContent();
              wc.getParent().insertBefore(ctrl, wc);
              content.appendChild(wc);
              wc.clearCache();
              document.addNewTagControls(ctrl);
            }
          }
        }//end if..
      }//end for row.cells
    }//end for this.logicGrid.rows
    
    // Resets the section table after every wrap is done and drops both grids, so no grid-reading
    // method may run after this point within the same call.
    this.section.table.reset();
    logicGrid = null;
    factGrid = null;
  }

  /**
   * Returns the single source tag of the cell's content control as a one-element array, or null
   * when the cell is null or has no control.
   */
  public String[] getSourceTags(WdLogicCell lcell)
  {
    if (lcell == null)
      return null;

    WdContentControl ctrl = lcell.getContentControl();
    if (ctrl != null)
    {
      return new String[] { ctrl.getSourceTag() };
    }
    return null;
  }

  /**
   * Handles each primary source cell that has a mapping, a target control and at least one
   * binding. It takes the first binding's fact position and wraps that target primary cell with
   * the control's tag. Row i of logicGrid is paired with logic row i of the binding table; the two
   * line up because logicGrid was built from that table.
   */
  private void wrapPrimaryCells(final TemplateBoundTable section,
      final BindingTable binding, DocumentMapping mapping)
  {
    WdTable sourceTbl = binding.getTable();
    WdTable table = section.getTable();
    Map<String, Integer> map = new HashMap<String, Integer>();
    TagSheet sheet = this.logicGrid;
    for (int i = 0; i < sheet.rows.length; i++)
    {
      TagRow row = sheet.rows[i];
      WdLogicRow lrow = (WdLogicRow) sourceTbl.getLogicRows().get(i);

      for (int j = 0; j < row.cells.length; j++)
      {
        CellMapping cm = row.cells[j];
        WdLogicCell lc = lrow.get(j);
        boolean isPrimary = lc.IsPrimaryCell(i, j);
        if (isPrimary)
        {
          if (cm == null)
          {
            continue;
          }

          IWordControl control = cm.cell.getTargetControl();
          if (control == null)
          {
            continue;
          }

          // 取第一个候选映射单元格
          if (cm.bindings == null || cm.bindings.length <= 0)
            continue;
          // When several bindings exist, only the first one is used here.
          CellPosition cellPosition = cm.bindings[0];
          WdLogicCell wlc = table.getLogicCell(cellPosition.row,
              cellPosition.column);
          if (wlc == null)
            continue;
          WdCell primaryCell = wlc.getPrimaryCell();
          // The target primary cell is wrapped only if it has no control yet, so an earlier wrap
          // in this pass or in a prior run wins.
          if (primaryCell.getTargetControl() == null)
          {
            if ("_PLD_c49dc0bb40674733845e63fbaa2cd124".equals(control.getTag()))
            {
              int marker = 2;
            }
            if ("_PLD_f4fc332b28b44b9498c110ad4ae0a59b".equals(control.getTag()))
            {
              int marker = 2;
            }
            primaryCell.wrapContentControl(control.getTag(), null);
          }
        }//end primary cell..
      }//end for row.cells
    }//end for logic grid.rows
  }

  /**
   * Wraps whole target rows for a tuple or loop control. The first tr inside the control gives the
   * source logic row. Each target row index returned by that TagRow's getSpanColumns gets its own
   * control named after the map info. Inside each wrapped row, each mapped source cell with a span
   * starting at that row wraps its target cell under getMappedName.
   */
  private void wrapLoopRows(TemplateBoundTable section, BindingTable binding,
      WdContentControl ctrl, IMapInfo mapInfo)
  {
    List rows = XdmHelper.GetTypedChildren(ctrl, "tr");
    if (rows.size() == 0)
      return;

    WdRow row0 = rows.get(0) instanceof WdRow ? (WdRow) rows.get(0) : null;
    if (row0 == null)
      return;

    int ri = row0.getRowIndex();
    if (ri >= logicGrid.rows.length)
      return;

    List<WdLogicRow> trows = this.section.table.getLogicRows();
    TagRow tagRow = logicGrid.rows[ri];
    // Each value r is used as an index into the target table's rows and logic rows.
    for (int r : tagRow.getSpanColumns())
    {
      WdRow row = (WdRow) this.section.table.getRows().get(r);
      WdContentControl newCtrl = this.document.createContentControl(mapInfo.getName());
      XdmElement content = newCtrl.getContent();
      row.getParent().insertBefore(newCtrl, row);
      content.appendChild(row);
      document.addNewTagControls(newCtrl);

      WdLogicRow trow2 = trows.get(r);
      int cc2 = trow2.getCells().size();
      for (CellMapping cell : tagRow.cells)
      {
        if (cell == null)
          continue;

        // scan.rowIndex is used as the column within target row r, and columns past that row's
        // cell count are skipped.
        MatchScore scan = cell.findByStart(r);
        if (scan == null)
          continue;

        if (scan.rowIndex >= cc2)
        {
          continue;
        }

        WdCell wrapCell = trow2.get(scan.rowIndex).getPrimaryCell();
        ctrl = this.document.createContentControl(cell.getMappedName());
        content = ctrl.getContent();
        wrapCell.getParent().insertBefore(ctrl, wrapCell);
        content.appendChild(wrapCell);
        document.addNewTagControls(ctrl);
      }
    } // end for ...
  }

  /**
   * Wraps the target primary cell at row span.tableIndex, column span.rowIndex in a new control
   * carrying ctrl's source tag. ctrl is reassigned to the new control, so the caller's control is
   * not changed. An out-of-range row or a missing cell ends the call without a change.
   */
  private void wrapCellContent(MatchScore span, WdContentControl ctrl)
  {
    if (ctrl == null || span == null)
      return;

    List<WdLogicRow> trows = this.section.table.getLogicRows();
    if (span.tableIndex >= trows.size())
      return;

    WdLogicRow trow = trows.get(span.tableIndex);
    WdLogicCell wlc = trow.get(span.rowIndex);
    if (wlc == null)
      return;

    WdCell cell = wlc.getPrimaryCell();
    ctrl = this.document.createContentControl(ctrl.getSourceTag());
    XdmElement content = ctrl.getContent();
    cell.getParent().insertBefore(ctrl, cell);
    content.appendChild(cell);
    document.addNewTagControls(ctrl);
  }

  /**
   * Scores every target position that could match a source control cell and stores the best ones
   * in the cell's spans. Mapped labels to the left project candidates along their fact row,
   * shifted by the same column distance. Mapped headers above project candidates down their fact
   * column, shifted by the same row distance. Every other position in that row or column also
   * inherits the label's score; ties at the top score are kept, and refineMatches tries to narrow
   * them.
   */
  private void matchPlaceholderCells(TemplateBoundTable section,
      BindingTable binding, WdContentControl ctrl, IMapInfo imap,
      DocumentMapping mapping)
  {
    // Reusable lookup probe whose fields are overwritten before each scores.get; a copyKey copy
    // goes into the map, so stored keys do not move with the probe. tableIndex holds a fact row
    // and rowIndex a fact column.
    MatchScore candidate = new MatchScore(-1, -1);

    WdCell ctrlCell = ctrl.getControlCell();
    int rowIndex = ctrlCell.getRowIndex();
    int cellIndex = ctrlCell.getColumnIndex();

    WdLogicRow trow = (WdLogicRow) binding.table.getLogicRows().get(rowIndex);
    // The column index is replaced by the first logical column, at or after it, whose back cell is
    // the control cell.
    for (int i = cellIndex; i < trow.getCells().size(); i++)
    {
      WdLogicCell lc = trow.get(i);
      WdCell cell = lc.GetBackCell(rowIndex, i, trow);
      if (cell == ctrlCell)
      {
        cellIndex = i;
        break;
      }
    }

    TagRow tagRow = logicGrid.rows[rowIndex];
    if (tagRow == null)
    {
      System.out.println("Should not occur, template sheet row missing.");
      return;
    }

    boolean leftMapped = false, leftTouched = false; // 左侧查找标记
    CellMapping cellMapping = tagRow.cells[cellIndex];

    // 评分表，聚合得分
    Map<MatchScore, MatchScore> scores = new HashMap<MatchScore, MatchScore>();

    // 横向查找，向左
    for (int i = cellIndex - 1; i > -1; --i)
    {
      // Scans leftwards. Null cells are skipped, any text cell sets leftTouched, and only text
      // cells with bindings contribute candidates.
      CellMapping cell = tagRow.cells[i];
      if (cell == null)
        continue;
      boolean hasText = cell.hasText();
      leftTouched = leftTouched || hasText;

      // 只处理有文本且有映射的单元格
      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      leftMapped = true;

      int colSpan = cellIndex - i;
      // 映射候选单元格
      for (CellPosition predessor : cell.bindings)
      {
        candidate.tableIndex = predessor.row;
        // Example: a label at source column 0 bound to fact cell (row 5, column 1), with the
        // control at source column 2, gives colSpan 2 and candidate (5, 3).
        candidate.rowIndex = predessor.column + colSpan;
        MatchScore scan = scores.get(candidate);
        if (scan == null)
        {
          scan = candidate.copyKey();
          scores.put(scan, scan);
        }
        scan.addCell(predessor, true);

        logicGrid.scanBackward(scan, rowIndex, i);

        // 该行加分
        TableRow factRow = factGrid.rows[predessor.row];
        // Row bonus: every other fact column after the label's column in the same fact row gets
        // the scan's score merged in. In the example above, columns 2, 4, 5 and so on of row 5
        // receive it, while column 3 is the scan itself.
        int c;
        for (c = predessor.column + 1; c < factRow.cells.length; c++)
        {
          if (c == scan.rowIndex)
            continue;
          candidate.rowIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    // Text to the left with no mapped label stops the search, and cellMapping.spans is left
    // unchanged.
    if (leftTouched && !leftMapped)
    {
      // 左侧灌水后没找到匹配，无需判断上面情况了。
      return;
    }

    // blankCells1 counts the unmapped text headers met since the last mapped one; waterHeader
    // counts text headers going upward, with 0 for the nearest one.
    int blankCells1 = 0; // 无映射的标题单元格数
    int waterHeader = -1;
    // 纵向查找：向上
    boolean upMapped = false, upTouched = false;

    for (int r = rowIndex - 1; r > -1; --r)
    {
      TagRow table2Row = logicGrid.rows[r];
      if (table2Row == null)
        continue;
      if (cellIndex >= table2Row.cells.length)
        continue;
      CellMapping cell = table2Row.cells[cellIndex];
      if (cell == null)
        continue;

      boolean hasText = cell.hasText();

      upTouched = upTouched || hasText;

      // An unmapped nearest header ends the search when the section has a report kind. Example:
      // two unmapped headers between the control and the next mapped header give stageScore =
      // -0.01 × 2 = -0.02 for that header's candidates.
      if (hasText)
      {
        waterHeader++;
        // 注意：向上查找遇到的非映射单元格一定有文本
        if (cell.bindings == null)
        {
          blankCells1++;
          if (waterHeader == 0)
          {
            // 有报表类型时，最近的标题单元格无映射则放弃
            if (!StringUtils.isEmpty(section.getFinReportKind()))
              return;
          }
        }
      }

      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      // 按间隔的无映射标题单元格数扣分
      double stageScore = -0.01 * blankCells1;
      blankCells1 = 0; // 单元格距离累积重置

      upMapped = true;

      int rowSpan = rowIndex - r;
      for (CellPosition predessor : cell.bindings)
      {
        // Candidates below a mapped header keep its fact column and move down by the same row
        // distance: a header two rows above, bound to fact (3, 4), gives candidate (5, 4).
        candidate.tableIndex = predessor.row + rowSpan;
        candidate.rowIndex = predessor.column;
        MatchScore scan = candidate.copyKey();
        scan.addCell(predessor, false);

        logicGrid.scanAbove(scan, r, cellIndex);
        if (stageScore != 0.0)
        {
          // Only a non-zero penalty is written, and it replaces whatever weightSum scanAbove left.
          scan.weightSum = stageScore;
        }

        // 对本列加分
        MatchScore scan1 = scores.get(scan);
        // A fresh scan is stored as it is; if the same position already has a score from the left
        // scan or from another header, the new scan is merged into it.
        if (scan1 == null)
        {
          scores.put(scan, scan);
        }
        else
        {
          scan1.merge(scan);
          scores.put(scan1, scan1);
        }

        // 该行加分
        int c;
        // Column bonus: every later fact row in the same column gets the header's score merged in,
        // mirroring the row bonus of the left scan.
        for (c = predessor.row + 1; c < factGrid.rows.length; c++)
        {
          if (c == scan.tableIndex)
            continue;
          candidate.tableIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    // The same rule as on the left: text above without any mapped header stops the search.
    if (upTouched && !upMapped)
    {
      return;
    }

    if (scores.size() == 0)
    {
      return;
    }

    // Keeps every position with the highest integer totalScore. A total of 0 or less is never
    // selected, so scores2 stays null when nothing scored above 0.
    MatchScore scores2[] = null;
    int scores1 = 0;
    for (MatchScore score : scores.keySet())
    {
      int totalScore = score.totalScore();
      if (totalScore > scores1)
      {
        scores2 = new MatchScore[] { score };
        scores1 = totalScore;
      }
      else if (totalScore == scores1 && scores1 != 0)
      {
        if (scores2 == null)
        {
          scores2 = new MatchScore[] { score };
        }
        else
        {
          scores2 = (MatchScore[]) ArrayUtil.append(scores2, score);
        }
      }
    }

    cellMapping.spans = scores2;
    if (scores2 == null)
      return;

    // With tuples present, a single winner is recorded on its fact cell. Several winners go
    // through refineMatches and stay ambiguous if it cannot narrow them.
    if (scores2.length > 1)
    {
      // 多个最大匹配单元格，尝试进一步过滤
      refineMatches(cellMapping, section, binding, ctrl, imap, mapping);
      if (cellMapping.spans != null && cellMapping.spans.length > 1)
      {
        log.debug("found more " + cellMapping.spans.length + " matched cells: "
            + imap.getName() + " - " + imap.toString());
      }
    }
    else
    {
      if (this.hasTuple)
      {
        if (scores2.length == 1)
        {
          this.addInfoToCell(scores2[0], imap);
        }
      }
    }
  }

  /**
   * Narrows tied candidates by label text. For up to three rows above the source cell, it takes
   * each text cell left of the source column. It then looks for that text in the fact rows one to
   * three rows above each candidate, left of the candidate's column. Once exactly one candidate
   * matches, cell.spans becomes that candidate and the method returns.
   */
  private void refineMatches(final CellMapping cell,
      final TemplateBoundTable section, final BindingTable binding,
      final WdContentControl ctrl, final IMapInfo imap, DocumentMapping mapping)
  {
    int i = cell.colIndex, j = cell.rowIndex;
    TagRow row = this.logicGrid.rows[j];
    if (row == null)
      return;
    MatchScore[] spans = cell.spans;
    // Collects the candidates matched in the current pass; it is cleared after each narrowing
    // step.
    List<MatchScore> list = new ArrayList<MatchScore>();

    // 用上方至多三行左侧的标题文本，在候选单元格上方各行中比对过滤
    for (int k = j - 1; k > j - 4 && k > -1; --k)
    {
      TagRow row0 = this.logicGrid.rows[k];
      for (int try0 = i - 1; try0 > -1; --try0)
      {
        CellMapping c2 = row0.cells[try0];
        if (c2 == null || !c2.hasText() || c2.text == null)
          continue;
        // m = -1, -2 and -3 selects the fact row that many rows above each candidate; rows before
        // 0 and null rows are skipped.
        for (int m = -1; m >= -3; m--)
        {
          for (MatchScore candidate : spans)
          {
            int ti = candidate.tableIndex + m;
            if (ti < 0)
              continue;
            TableRow fRow = this.factGrid.rows[ti];
            if (fRow == null)
              continue;
            int ci = candidate.rowIndex - 1;
            for (; ci > -1; --ci)
            {
              CellPosition fCell = fRow.cells[ci];
              if (fCell == null)
                continue;

              // Labels are compared with ==, so a match needs both cells to hold the same String
              // instance, not just equal text.
              if (fCell.text == c2.text)
              {
                if (!list.contains(candidate))
                  list.add(candidate);
              }
            } // end for fRow cell
          }// end for spans
          // With no match, the current candidates are kept for the next offset. Several matches
          // replace the local candidate set, but cell.spans changes only when exactly one remains.
          if (list.size() == 0)
            continue;
          if (list.size() == 1)
          {
            cell.spans = new MatchScore[] { list.get(0) };
            return;
          }

          spans = list.toArray(new MatchScore[list.size()]);
          list.clear();
        }// end for m
      }// end for c2
    }// end for k
  }

  /**
   * Attaches imap to the fact cell at row span.tableIndex, column span.rowIndex, when that cell is
   * inside the grid and not null.
   */
  private void addInfoToCell(MatchScore span, IMapInfo imap)
  {
    if (span.tableIndex >= factGrid.rows.length)
      return;
    TableRow fRow = factGrid.rows[span.tableIndex];
    if (span.rowIndex >= fRow.cells.length)
      return;
    if (fRow.cells[span.rowIndex] == null)
    {
      int marker = 2;
    }
    else
    {
      fRow.cells[span.rowIndex].setMapInfo(imap);
    }
  }

  /**
   * Handles each child of a tuple or loop mapping whose control exists in the binding table.
   * Nested tuples and loops recurse with their own group; other children are scored by
   * matchTupleCells into this group, and assignTupleRows then binds the collected rows.
   */
  private void matchTupleChildren(TemplateBoundTable section, BindingTable binding,
      WdContentControl ctrl, IMapInfo imap, DocumentMapping mapping)
  {
    TagRowGroup group = new TagRowGroup();
    if (imap instanceof MapTuple)
    {
      group.tuple = (MapTuple) imap;
    }

    for (Object obj : imap.getChildren())
    {
      IMapInfo child = (IMapInfo) obj;
      WdContentControl childCtrl;
      try
      {
        childCtrl = findContentControl(child.getName());
        if (childCtrl == null)
          continue;
      }
      catch (Throwable ex)
      {
        System.err.println(ex.getMessage());
        continue;
      }

      switch (child.getMapType())
      {
      case Tuple:
      case Loop:
        matchTupleChildren(section, binding, childCtrl, child, mapping);
        break;
      default:
        matchTupleCells(section, binding, childCtrl, child, mapping, group);
        break;
      }
    }
    // Runs even when no child matched; assignTupleRows returns at once unless the group has a
    // tuple and tuples exist.
    assignTupleRows(group);
  }

  /**
   * For each source row in the group, chooses the fact rows whose cell count is closest to the
   * row's own. It tries tolerance 0 to 4 and stops at the first that yields any row, then stores
   * the chosen indexes in a TupleRowBinding on the row. Example: a 5-cell row with fact rows of 5,
   * 6 and 8 cells gets only the 5-cell row; with rows of 7 and 3 cells it gets both, at tolerance
   * 2.
   */
  private void assignTupleRows(TagRowGroup group)
  {
    if (group.tuple == null || tuples == null)
      return;

    Set<Integer> factRows = group.collectIds();
    removeKeyRows(group, factRows);
    for (TagRow row : group.rows)
    {
      int length = row.cells.length;
      Set<Integer> matched = new HashSet<Integer>();
      TableRow[] factRowArray = factGrid.rows;
      // 按单元格数差距由小到大挑选事实行
      for (int tolerance = 0; tolerance < 5; tolerance++)
      {
        for (Integer index : factRows)
        {
          if (Math.abs(factRowArray[index.intValue()].cells.length - length) <= tolerance)
          {
            matched.add(index);
          }
        }
        if (matched.size() > 0)
          break;
      }

      // indexes follow HashSet iteration order, not fact-row order; with no match within tolerance
      // 4 the array is empty.
      int k = -1;
      int[] indexes = new int[matched.size()];
      for (Integer index : matched)
      {
        k++;
        indexes[k] = index;
      }
      TupleRowBinding rowBinding = new TupleRowBinding();
      rowBinding.factRows = indexes;
      rowBinding.tuple = group.tuple;
      row.tupleBinding = rowBinding;
    }
  }

  /**
   * Drops a fact row from the candidate set when it lies beyond the target table, has no logic
   * cells, or has first-cell pure text equal to the first-cell text of a visible logic-grid row.
   * Nothing is removed when the grid has at most one visible row.
   */
  private void removeKeyRows(TagRowGroup group, Set<Integer> rows)
  {
    List<WdLogicRow> logicRows = this.section.table.getLogicRows();
    TagRow[] tagRows = logicGrid.getVisibleRows();
    if (tagRows == null || tagRows.length <= 1)
      return;

    Iterator<Integer> it = rows.iterator();
    while (it.hasNext())
    {
      int index = it.next();
      if (index >= logicRows.size())
      {
        it.remove();
        continue;
      }
      WdLogicRow row = logicRows.get(index);
      if (row.getCells().size() == 0)
      {
        it.remove();
        continue;
      }
      // The raw pure text of the target row is compared with the stored, normalized text of the
      // source rows.
      String pureText = row.get(0).getPureText();
      if (!StringUtils.isEmpty(pureText))
      {
        for (int i = 0; i < tagRows.length; i++)
        {
          if (StringUtils.equals(pureText, tagRows[i].cells[0].text))
          {
            it.remove();
            break;
          }
        }
      }
    }
  }

  /**
   * Scores positions as matchPlaceholderCells does, with three differences. The source row is
   * added to group. Fact rows for which isFactRowEmpty returns true are skipped in the upward scan
   * and in its column bonus. Ties are stored without refinement and without fact-cell annotation.
   */
  private void matchTupleCells(TemplateBoundTable section, BindingTable binding,
      WdContentControl ctrl, IMapInfo imap, DocumentMapping mapping, TagRowGroup group)
  {
    MatchScore candidate = new MatchScore(-1, -1);

    WdCell ctrlCell = ctrl.getControlCell();
    int rowIndex = ctrlCell.getRowIndex();
    int cellIndex = ctrlCell.getColumnIndex();

    WdLogicRow trow = (WdLogicRow) binding.table.getLogicRows().get(rowIndex);
    for (int i = cellIndex; i < trow.getCells().size(); i++)
    {
      WdLogicCell lc = trow.get(i);
      WdCell cell = lc.GetBackCell(rowIndex, i, trow);
      if (cell == ctrlCell)
      {
        cellIndex = i;
        break;
      }
    }

    TagRow tagRow = logicGrid.rows[rowIndex];
    if (tagRow == null)
    {
      System.out.println("Should not occur, template sheet row missing.");
      return;
    }
    // The row is added before any early return below, so it joins the group even when no position
    // scores.
    group.rows.add(tagRow);

    boolean leftMapped = false, leftTouched = false; // 左侧查找标记
    CellMapping cellMapping = tagRow.cells[cellIndex];

    // 评分表，聚合得分
    Map<MatchScore, MatchScore> scores = new HashMap<MatchScore, MatchScore>();

    // 横向查找，向左
    for (int i = cellIndex - 1; i > -1; --i)
    {
      CellMapping cell = tagRow.cells[i];
      if (cell == null)
        continue;
      boolean hasText = cell.hasText();
      leftTouched = leftTouched || hasText;

      // 只处理有文本且有映射的单元格
      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      leftMapped = true;

      int colSpan = cellIndex - i;
      // 映射候选单元格
      for (CellPosition predessor : cell.bindings)
      {
        candidate.tableIndex = predessor.row;
        candidate.rowIndex = predessor.column + colSpan;
        MatchScore scan = scores.get(candidate);
        if (scan == null)
        {
          scan = candidate.copyKey();
          scores.put(scan, scan);
        }
        scan.addCell(predessor, true);

        logicGrid.scanBackward(scan, rowIndex, i);

        // 该行加分
        TableRow factRow = factGrid.rows[predessor.row];
        int c;
        for (c = predessor.column + 1; c < factRow.cells.length; c++)
        {
          if (c == scan.rowIndex)
            continue;
          candidate.rowIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    if (leftTouched && !leftMapped)
    {
      // 左侧灌水后没找到匹配，无需判断上面情况了。
      return;
    }

    int blankCells1 = 0; // 无映射的标题单元格数
    int waterHeader = -1;
    // 纵向查找：向上
    boolean upMapped = false, upTouched = false;

    for (int r = rowIndex - 1; r > -1; --r)
    {
      TagRow table2Row = logicGrid.rows[r];
      if (table2Row == null)
        continue;
      if (cellIndex >= table2Row.cells.length)
        continue;
      CellMapping cell = table2Row.cells[cellIndex];
      if (cell == null)
        continue;

      boolean hasText = cell.hasText();

      upTouched = upTouched || hasText;

      if (hasText)
      {
        waterHeader++;
        // 注意：向上查找遇到的非映射单元格一定有文本
        if (cell.bindings == null)
        {
          blankCells1++;
          if (waterHeader == 0)
          {
            // 有报表类型时，最近的标题单元格无映射则放弃
            if (!StringUtils.isEmpty(section.getFinReportKind()))
              return;
          }
        }
      }

      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      // 按间隔的无映射标题单元格数扣分
      double stageScore = -0.01 * blankCells1;
      blankCells1 = 0; // 单元格距离累积重置

      upMapped = true;

      int rowSpan = rowIndex - r;
      for (CellPosition predessor : cell.bindings)
      {
        candidate.tableIndex = predessor.row + rowSpan;
        candidate.rowIndex = predessor.column;
        MatchScore scan = candidate.copyKey();
        scan.addCell(predessor, false);

        logicGrid.scanAbove(scan, r, cellIndex);
        if (stageScore != 0.0)
        {
          scan.weightSum = stageScore;
        }

        if (!isFactRowEmpty(scan.tableIndex))
        {
          // 对本列加分
          MatchScore scan1 = scores.get(scan);
          if (scan1 == null)
          {
            scores.put(scan, scan);
          }
          else
          {
            scan1.merge(scan);
            scores.put(scan1, scan1);
          }
        }

        // 该行加分
        int c;
        for (c = predessor.row + 1; c < factGrid.rows.length; c++)
        {
          if (c == scan.tableIndex)
            continue;
          if (isFactRowEmpty(c))
            continue;

          candidate.tableIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    if (upTouched && !upMapped)
    {
      return;
    }

    if (scores.size() == 0)
    {
      return;
    }

    MatchScore scores2[] = null;
    int scores1 = 0;
    for (MatchScore score : scores.keySet())
    {
      int totalScore = score.totalScore();
      if (totalScore > scores1)
      {
        scores2 = new MatchScore[] { score };
        scores1 = totalScore;
      }
      else if (totalScore == scores1 && scores1 != 0)
      {
        if (scores2 == null)
        {
          scores2 = new MatchScore[] { score };
        }
        else
        {
          scores2 = (MatchScore[]) ArrayUtil.append(scores2, score);
        }
      }
    }

    cellMapping.spans = scores2;
  }

  /**
   * Returns hasMappedCell of fact row i; the tuple scoring skips rows for which this is true. Row
   * i must exist and be non-null.
   */
  private boolean isFactRowEmpty(int i)
  {
    TableRow row = this.factGrid.rows[i];
    return row.hasMappedCell();
  }

  /**
   * Uses the same scoring as matchPlaceholderCells, with three differences: it starts from the
   * control's target cell, returns when logicGrid or its rows are null, and logs ambiguous results
   * at error level.
   */
  private void matchTargetCells(TemplateBoundTable section, BindingTable binding,
      WdContentControl ctrl, IMapInfo imap, DocumentMapping mapping)
  {
    MatchScore candidate = new MatchScore(-1, -1);

    WdCell ctrlCell = ctrl.getTargetCell();
    int rowIndex = ctrlCell.getRowIndex();
    int cellIndex = ctrlCell.getColumnIndex();

    WdLogicRow trow = (WdLogicRow) binding.table.getLogicRows().get(rowIndex);
    int trow2 = trow.getCells().size();
    for (int i = cellIndex; i < trow2; i++)
    {
      WdLogicCell lc = trow.get(i);
      WdCell cell = lc.GetBackCell(rowIndex, i, trow);
      if (cell == ctrlCell)
      {
        cellIndex = i;
        break;
      }
    }

    if (logicGrid == null)
      return;
    if (logicGrid.rows == null)
      return;
    TagRow tagRow = logicGrid.rows[rowIndex];
    if (tagRow == null)
    {
      log.error("Should not occur, template sheet row missing.");
      return;
    }

    boolean leftMapped = false, leftTouched = false; // 左侧查找标记
    CellMapping cellMapping = tagRow.cells[cellIndex];

    // 评分表，聚合得分
    Map<MatchScore, MatchScore> scores = new HashMap<MatchScore, MatchScore>();

    // 横向查找，向左
    for (int i = cellIndex - 1; i > -1; --i)
    {
      CellMapping cell = tagRow.cells[i];
      if (cell == null)
        continue;
      boolean hasText = cell.hasText();
      leftTouched = leftTouched || hasText;

      // 只处理有文本且有映射的单元格
      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      leftMapped = true;

      int colSpan = cellIndex - i;
      // 映射候选单元格
      for (CellPosition predessor : cell.bindings)
      {
        candidate.tableIndex = predessor.row;
        candidate.rowIndex = predessor.column + colSpan;
        MatchScore scan = scores.get(candidate);
        if (scan == null)
        {
          scan = candidate.copyKey();
          scores.put(scan, scan);
        }
        scan.addCell(predessor, true);

        logicGrid.scanBackward(scan, rowIndex, i);

        // 该行加分
        TableRow factRow = factGrid.rows[predessor.row];
        int c;
        for (c = predessor.column + 1; c < factRow.cells.length; c++)
        {
          if (c == scan.rowIndex)
            continue;
          candidate.rowIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    if (leftTouched && !leftMapped)
    {
      // 左侧灌水后没找到匹配，无需判断上面情况了。
      return;
    }

    int blankCells1 = 0; // 无映射的标题单元格数
    int waterHeader = -1;
    // 纵向查找：向上
    boolean upMapped = false, upTouched = false;

    for (int r = rowIndex - 1; r > -1; --r)
    {
      TagRow table2Row = logicGrid.rows[r];
      if (table2Row == null)
        continue;
      if (cellIndex >= table2Row.cells.length)
        continue;
      CellMapping cell = table2Row.cells[cellIndex];
      if (cell == null)
        continue;

      boolean hasText = cell.hasText();

      upTouched = upTouched || hasText;

      if (hasText)
      {
        waterHeader++;
        // 注意：向上查找遇到的非映射单元格一定有文本
        if (cell.bindings == null)
        {
          blankCells1++;
          if (waterHeader == 0)
          {
            // 有报表类型时，最近的标题单元格无映射则放弃
            if (!StringUtils.isEmpty(section.getFinReportKind()))
              return;
          }
        }
      }

      if (!hasText || cell.bindings == null)
      {
        continue;
      }

      // 按间隔的无映射标题单元格数扣分
      double stageScore = -0.01 * blankCells1;
      blankCells1 = 0; // 单元格距离累积重置

      upMapped = true;

      int rowSpan = rowIndex - r;
      for (CellPosition predessor : cell.bindings)
      {
        candidate.tableIndex = predessor.row + rowSpan;
        candidate.rowIndex = predessor.column;
        MatchScore scan = candidate.copyKey();
        scan.addCell(predessor, false);

        logicGrid.scanAbove(scan, r, cellIndex);
        if (stageScore != 0.0)
        {
          scan.weightSum = stageScore;
        }

        // 对本列加分
        MatchScore scan1 = scores.get(scan);
        if (scan1 == null)
        {
          scores.put(scan, scan);
        }
        else
        {
          scan1.merge(scan);
          scores.put(scan1, scan1);
        }

        // 该行加分
        int c;
        for (c = predessor.row + 1; c < factGrid.rows.length; c++)
        {
          if (c == scan.tableIndex)
            continue;
          candidate.tableIndex = c;
          MatchScore _scan = scores.get(candidate);
          if (_scan == null)
          {
            _scan = candidate.copyKey();
            scores.put(_scan, _scan);
          }
          _scan.merge(scan);
        } // end for...
      } // end for bindings
    }

    if (upTouched && !upMapped)
    {
      return;
    }

    if (scores.size() == 0)
    {
      return;
    }

    MatchScore scores2[] = null;
    int scores1 = 0;
    for (MatchScore score : scores.keySet())
    {
      int totalScore = score.totalScore();
      if (totalScore > scores1)
      {
        scores2 = new MatchScore[] { score };
        scores1 = totalScore;
      }
      else if (totalScore == scores1 && scores1 != 0)
      {
        if (scores2 == null)
        {
          scores2 = new MatchScore[] { score };
        }
        else
        {
          scores2 = (MatchScore[]) ArrayUtil.append(scores2, score, MatchScore.class);
        }
      }
    }

    cellMapping.spans = scores2;
    if (scores2 == null)
      return;

    if (scores2.length > 1)
    {
      // 多个最大匹配单元格，尝试进一步过滤
      refineMatches(cellMapping, section, binding, ctrl, imap, mapping);
      if (cellMapping.spans != null && cellMapping.spans.length > 1)
      {
        log.error("found more " + cellMapping.spans.length + " matched cells: "
            + imap.getName() + " - " + imap.toString());
      }
    }
    else
    {
      if (this.hasTuple)
      {
        if (scores2.length == 1)
        {
          this.addInfoToCell(scores2[0], imap);
        }
      }
    }
  }

  /**
   * Wraps the target rows that belong to a tuple in controls named after it. With a single tuple,
   * every target row holding no target control is wrapped. With several tuples, this tuple's place
   * in mapInfos splits the other map infos into those before and those after it. Empty rows are
   * then wrapped once a before tag has been seen, and only until an after tag has been seen.
   */
  private void wrapTupleRows(MapTuple tupleMap)
  {
    if (tuples == null)
      return;

    try
    {
      WdContentControl ctrl = findContentControl(tupleMap.getName());
      if (ctrl == null)
        return;

      WdTable table = this.currentSection.getTable();
      List<Object> rows = new ArrayList<Object>();

      // 如果只有一个映射组，也简单包装了完事！
      if (tuples.size() == 1)
      {
        // marker tracks the logic row index so the physical row with the same index can be
        // fetched; logic and physical row lists are indexed alike.
        int marker = -1;
        for (WdLogicRow lr : (List<WdLogicRow>) (List) table.getLogicRows())
        {
          marker++;
          boolean empty = true;
          for (WdLogicCell lc : (List<WdLogicCell>) (List) lr.getCells())
          {
            if (lc.getTargetControl() != null)
            {
              empty = false;
              break;
            }
          }
          if (empty == true)
          {
            // A row already moved into a content control is skipped, so it is not wrapped inside a
            // second one.
            WdRow row = (WdRow) table.getRows().get(marker);
            // 阻止循环套叠
            if (row.getMoveTarget() instanceof WdContentControl)
              continue;
            rows.add(row.wrapContentControl(tupleMap.getName(), tupleMap.getLabel()));
          }
        }

        return;
      } // end if (tuples.size() == 1) ...

      // The order of mapInfos comes from buildLogicGrid, so before and after mean first seen
      // earlier or later in the source table, scanning rows top to bottom.
      int markIndex = this.mapInfos.indexOf(tupleMap);
      if (markIndex == -1)
        return;

      Set<String> leftMapInfos = new HashSet<String>();
      Set<String> rightMapInfos = new HashSet<String>();

      for (int j = 0; j < markIndex; j++)
      {
        leftMapInfos.add(this.mapInfos.get(j).getName());
      }

      for (int j = markIndex + 1; j < this.mapInfos.size(); j++)
      {
        rightMapInfos.add(this.mapInfos.get(j).getName());
      }

      int marker = -1;
      // hasLeft and hasRight are never reset, so once set they hold for all later rows.
      boolean hasLeft = false, hasRight = false;
      for (WdLogicRow lr : (List<WdLogicRow>) (List) table.getLogicRows())
      {
        marker++;
        boolean empty = true;
        for (WdLogicCell lc : (List<WdLogicCell>) (List) lr.getCells())
        {
          IWordControl control = lc.getTargetControl();
          if (control == null)
            continue;

          empty = false;
          String tag = control.getTag();
          if (leftMapInfos.contains(tag))
          {
            hasLeft = true;
          }
          else if (rightMapInfos.contains(tag))
          {
            hasRight = true;
          }

        }// end for cells ...

        if (empty == false)
          continue;

        WdRow row = (WdRow) table.getRows().get(marker);
        // 阻止循环套叠
        if (row.getMoveTarget() instanceof WdContentControl)
        {
          continue;
        }

        // 阻止循环嵌套
        if (hasRight)
          break;

        // Example: with mapInfos [A, T, B] and target rows holding A, nothing, B, nothing, only
        // the second row is wrapped. The loop ends at the fourth row because B was seen, and an
        // empty row before any A would not be wrapped.
        if (hasLeft)
        {
          rows.add(row.wrapContentControl(tupleMap.getName(), tupleMap.getLabel()));
        }
      }// end for trows..
    }
    catch (Exception ex)
    {
      // Any exception during lookup or wrapping ends the wrapping for this tuple; rows already
      // wrapped stay wrapped.
      log.error("relate child tuple", ex);
    }
  }
}
