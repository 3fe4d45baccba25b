/*
 * Pulls numeric financial data out of a Word document: tables with known financial item labels in
 * the first column and periods in the header row become CellValue entries keyed by label, and
 * paragraphs under matching headings are split into sentences and run through HanLP dependency
 * parsing into TextBlocks. parse() accepts revisions, builds and normalizes an outline, lists the
 * top-level elements in order, then handles tables before paragraphs, because paragraph heading
 * matching and the tokenizer dictionary rely on labels collected from tables. An AxisContainer
 * built per table or heading carries consolidation type, company role, currency, scale and period,
 * and a lazily created ParseContext is shared with the helper classes.
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;
import com.hankcs.hanlp.dictionary.CustomDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.tagging.OutlineFormatter;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.CurrencyValue;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.TopVisualElement;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdLogicTable;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Decimal;
import system.message.DefaultProgressCallback;
import system.message.ProgressCallback;
import system.qizx.api.QName;

/**
 * OpenXml文档解析器
 * 
 */
public class OpenXmlParser {

  private static final Logger logger = Logger.getLogger(OpenXmlParser.class);
  private XbrlInstance xbrl;
  private WordDocument document;
  protected ValidateResult result;
  private ParseContext parseContext;
  /**
   * 自动识别得到的数据事实，Key为元素名字
   */
  protected Map<QName, List<Fact>> _facts;
  /**
   * 单元格里的数据项
   * Key:数值文字
   * Value:Word数据项
   */
  protected Map<String, List<CellValue>> cellItems = new HashMap<>();

  private TaxonomySet taxonomySet;
  /**
   * Top-level paragraphs and tables in document order, filled in analyzeDocument; the index into
   * this list lets the preparer and unit searches look back at up to ten elements before a table
   * or paragraph.
   */
  private List<TopVisualElement> topElements;
  private ProgressCallback progressCallback = new DefaultProgressCallback();
  /**
   * 数据表格归属
   */
  private Map<TopVisualElement, AxisContainer> tableContainers = new HashMap<>();
  /**
   * 段落文本分析的结果
   */
  protected List<TextBlock> textBlocks = new ArrayList<>();
  //以下是解析选项
  private ParseOption parseOption;

  /**
   * Creates default options on first use, so isDebug checks never see a null option object.
   */
  public ParseOption getOption() {
    if (this.parseOption == null)
      this.parseOption = new ParseOption();
    return this.parseOption;
  }

  public void setOption(ParseOption options) {
    this.parseOption = options;
  }

  public TaxonomySet getTaxonomySet() {
    return this.taxonomySet;
  }

  /**
   * Exact-text lookup against labels collected from tables; ParseContext.hasConcept uses it to
   * treat those labels as concepts.
   */
  public boolean hasItem(String item) {
    return this.cellItems.containsKey(item);
  }

  public void setTaxonomySet(TaxonomySet value) {
    this.taxonomySet = value;
  }

  /**
   * 添加数值
   *
   * @param item 数值文本
   */
  public void addItem(CellValue item) {
    // Values are grouped by label text, so the same label from several tables or period columns
    // appends to one list rather than replacing it.
    List<CellValue> l = this.cellItems.get(item.getItem());
    if (l == null) {
      l = new ArrayList<>();
      this.cellItems.put(item.getItem(), l);
    }
    l.add(item);
  }

  public OpenXmlParser(WordDocument document) {
    this.document = document;
  }

  /**
   * The context is created once and points back to this parser, which lets its hasConcept consult
   * cellItems.
   */
  public ParseContext getParseContext() {
    if (this.parseContext == null) {
      this.parseContext = new ParseContext();
      this.parseContext.setParser(this);
    }
    return this.parseContext;
  }

  protected void step(String message) {
    // The step index is always passed as 0, so only the message changes between progress reports.
    this.progressCallback.step(0, message, false);
  }

  /**
   * 分析文档内容
   */
  public void parse() {
    try {

      //清除所有修订信息，否则会导致解析得到的文本不正确
      this.document.acceptRevisions();

      this.init();

      this.step("开始解析Word...");

      // Ensures the context exists before the XBRL instance is attached to it, since the later
      // steps read the outline and parser through it.
      this.parseContext = this.getParseContext();
      this.parseContext.setXbrl(this.xbrl);

      //加载所有段落文本
      this.analyzeDocument();
    } catch (Throwable e) {
      // Any Throwable, including Errors, is logged and swallowed, so callers only see whatever
      // cellItems and textBlocks were filled before the failure.
      logger.error("WordContent NLP process:", e);
    }
  }

  /**
   * For each table, builds an AxisContainer from its outline heading, enriches it from parent
   * headings and nearby paragraphs, then extracts values; the loop index i is what the backward
   * searches start from.
   */
  private void processTables() {
    int cnt = this.topElements.size();
    for (int i = 0; i < cnt; i++) {
      TopVisualElement el = this.topElements.get(i);
      if (el instanceof WdTable) {
        WdTable table = (WdTable) el;
        OutlineNode header = table.getHeader(getParseContext().getOutline(), true);
        AxisContainer container = new AxisContainer(this.getParseContext());
        container.setHeader(header);
        this.tableContainers.put(table, container);
        // These defaults go into the shared context on every table; the keys are fixed, so
        // repeating the calls only rewrites the same two entries.
        this.getParseContext().addAxisDefault("considateType", "合并");
        this.getParseContext().addAxisDefault("compRole", "发行人");
        //尝试从标题获取一些额外参数
        OutlineNode n = container.getHeader();
        // Walks from the nearest heading up to the root; within one heading 合并 is checked before
        // 本部/母公司, so a heading mentioning both yields 合并.
        while (n != null) {
          String text = n.getPureText();
          if (text.contains("合并"))
            container.addAxis("considateType", "合并");
          else if (text.contains("本部") || text.contains("母公司"))
            container.addAxis("considateType", "母公司");

          if (text.contains("发行人"))
            container.addAxis("compRole", "发行人");
          n = n.getParentNode();
        }

        //获取段落里的币种、单位数据
        //查找以下内容：编制单位：
//        单位：千万元 币种：人民币
//        单位：人民币元
        //编制单位在下面，继续找
        String name = findPreparerName(i);
        // A preparer name found in the ten elements above the table is added as a further compRole
        // value, after any 发行人 picked up from headings.
        if (!StringUtils.isEmpty(name)) {
          container.addAxis("compRole", name);
        }

        parseCurrencyAndUnit(i, container);

        // The boolean result is ignored; tables that are not recognized as financial simply add no
        // items.
        parseTable(table, container);
      }
    }
  }

  /**
   * Searches backwards from the element just above the index, at most ten elements and never below
   * index 0, and returns the name from the nearest paragraph starting with 编制单位, or null if none
   * is found. Example: "编制单位：ABC" loses the four-character keyword, leaving "：ABC", and the colon
   * strip then returns "ABC". A paragraph with nothing after the keyword returns an empty string,
   * which callers skip.
   */
  private String findPreparerName(int tableIndex) {
    int ix = tableIndex - 1;
    while (ix >= Math.max(tableIndex - 10, 0)) {
      TopVisualElement el1 = this.topElements.get(ix);

      if (el1 instanceof WdParagraph) {
        String text = ((WdParagraph) el1).getInnerText2().trim();
        if (text.startsWith("编制单位")) {

          text = CLRString.trim(text, new char[]{':', ' ', '：', '　'}); //清除前面特殊字符
          text = CLRString.trimAll(text); //清除所有空格

          // The text still begins with the four-character keyword here, because only colons and
          // spaces were trimmed, so substring(4) keeps what follows it.
          text = text.substring(4); //去除关键字

          if (text.startsWith(":") || text.startsWith("：")) {
            //可能带有冒号
            text = text.substring(1);
          }
          return text;
        }

      }

      ix--;
    }
    return null;
  }

  /**
   * Looks at the same ten-element window above the index, nearest first, skipping paragraphs that
   * mention 编制单位. A paragraph with both 币种 and 单位 ends the search after it is split; a 单位-only
   * paragraph ends it only when a currency prefix is found, otherwise older paragraphs are tried.
   */
  private void parseCurrencyAndUnit(int tableIndex, AxisContainer container) {
    int ix = tableIndex - 1;
    while (ix >= Math.max(0, tableIndex - 10)) {
      TopVisualElement el1 = topElements.get(ix);
      if (el1 instanceof WdParagraph) {
        String text = CLRString.trimAll(((WdParagraph) el1).getInnerText2());
        if (!text.contains("编制单位")) {
          //--------------------------------------
          //步骤 1. 提取币种和省略位
          //--------------------------------------
          if (text.contains("币种") && text.contains("单位")) {
            // Example: "单位：千万元 币种：人民币" has its spaces removed, full-width colons turned into ':',
            // and a '|' inserted before each keyword, giving "|单位:千万元|币种:人民币"; the split drops the
            // empty leading token and yields scale 千万元 and currency 人民币.
            String[] s = StringUtils.split(text.replace("%", "")
                .replace("，", "")
                .replace("、", "")
                .replace("：", ":")
                .replace("币种", "|币种")
                .replace("单位", "|单位"), '|');
            for (String s1 : s) {
              if (s1.startsWith("单位")) {
                String[] s2 = StringUtils.split(s1, ':');
                // Only a clean key:value pair is used; "单位:" with no value splits into one token
                // and is ignored.
                if (s2.length == 2) {
                  if ("单位".equals(s2[0])) {
                    String scale = s2[1];
                    container.setScale(scale);
                  }
                }
              } else if (s1.startsWith("币种")) {
                String[] s2 = StringUtils.split(s1, ':');
                if (s2.length == 2) {
                  if ("币种".equals(s2[0])) {
                    String currency = s2[1];
                    container.setCurrency(currency);
                  }
                }
              }
            }
            // The first paragraph with both keywords ends the search even if one of its parts
            // could not be read.
            break;
          } else if (text.contains("单位")) {
            text = text.replace("%", "")
                .replace("，", "")
                .replace("、", "")
                .replace("：", ":");
            text = text.trim();
            // Example: "单位:人民币元" becomes "人民币元"; prefixes of length 2 and up are tried until
            // CurrencyValue accepts one, and the remaining "元" is kept as scale because it ends
            // with 元.
            if (text.startsWith("单位:")) {
              //单位:人民币元
              text = text.substring(3);

              // Prefixes stop one character short of the whole text, so a line holding only a
              // currency name, with no unit after it, never matches.
              for (int cnt = 2; cnt < text.length(); cnt++) {
                String s = text.substring(0, cnt);
                if (CurrencyValue.isValidCurrency(s)) {
                  //找到币种了
                  container.setCurrency(s);

                  String scale = text.substring(cnt).trim();
                  if (!StringUtils.isEmpty(scale)) {
                    if (scale.endsWith("元")) {
                      container.setScale(scale);
                    }
                  }
                  return;
                }
              }
            }
          }
        }
      }

      ix--;
    }
  }

  /**
   * 解析数值
   *
   * @param table     Word表格
   * @param container 轴数据容器
   */
  private boolean parseTable(WdTable table, AxisContainer container) {
    if (this.parseFinancialTable(table, container))
      return true;
    return false;
  }

  /**
   * 将表格转化为逻辑表
   *
   * @param table     Word表
   * @param container 数据轴容器
   * @return 如果解析到了内容返回true，否则flase
   */
  private boolean parseFinancialTable(WdTable table, AxisContainer container) {
    WdLogicTable logic = table.getLogicTable();

    boolean isFina = false;
    int len = logic.getRows().size();
    for (int i = 0; i < len; i++) {
      String s = logic.getCellText(i, 0);
      if (FinaItems.isFinaItem(s)) {
        isFina = true;
        break;
      }
    }
    if (!isFina) {
      return false;
    }

    boolean hasPeriod = false;
    //解析0,0-0,N的日期，
    Object[] columnPeriod = new Object[logic.getColumnCount()];
    for (int i = 1; i < logic.getColumnCount(); i++) {
      String period = logic.getCellText(0, i);
      String[] arr = DataFixer.parsePeriod(period);
      if (arr != null && arr.length > 0) {
        columnPeriod[i] = arr;
        hasPeriod = true;
      }
    }

    if (!hasPeriod) {
      return false;
    }

    String[] columnValueType = new String[logic.getColumnCount()];
    //解析1,0-1,N是否为比例
    {
      // Columns whose second-row cell reads exactly 占比 mark their values as ratios; all other
      // columns keep a null value type.
      WdLogicRow logicRow1 = logic.getRow(1);
      for (int i = 1; i < logic.getColumnCount(); i++) {
        String text = logicRow1.getCellText(i);
        if ("占比".equals(text)) {
          columnValueType[i] = "占比";
        }
      }
    }

    //判定首行不相同的内容
    Map<String, Integer> firstCellLabels = new HashMap<>();
    {
      int cnt1 = logic.getRows().size();
      for (int i = 0; i < cnt1; i++) {
        WdLogicRow row = logic.getRow(i);
        String cell = row.getCellText(0);
        if (!StringUtils.isEmpty(cell)) {
          if (!skipLabels.contains(cell)) {
            Integer ix = firstCellLabels.get(cell);
            if (ix != null) {
              //标签重复，排除
              return false;
            }
            firstCellLabels.put(cell, (ix == null ? 1 : ix + 1));
          }
        }
      }
    }

    int cnt = logic.getRows().size();
    for (int i = 0; i < cnt; i++) {
      WdLogicRow row = logic.getRow(i);
      String itemName = row.getCellText(0);
      //如果标签无内容，跳过
      if (StringUtils.isEmpty(itemName))
        continue;

      //首行有几处重复，跳过
      Integer cntTmp1 = firstCellLabels.get(itemName);
      if (cntTmp1 != null && cntTmp1 > 1)
        continue;

      // Total and subtotal rows are left out so they do not add entries under those generic
      // labels.
      if ("合计".equals(itemName) || "小计".equals(itemName))
        continue;

      for (int col = 1; col < columnPeriod.length; col++) {
        if (columnPeriod[col] != null) {
          String sourceOriginText = row.getCellText(col);
          String sourceText = sourceOriginText;
          // Both ASCII and full-width thousands separators are removed before parsing.
          sourceText = StringUtils.replace(StringUtils.replace(sourceText, ",", ""), "，", "");

          // Commas are already gone here, so "(1,234)" arrives as "(1234)" and becomes "-1234".
          if (sourceText.startsWith("(") && sourceText.endsWith(")")) {
            //括号内的数字转换为负数
            sourceText = "-" + sourceText.substring(1, sourceText.length() - 1);
          }

          // Empty cells yield no value; only a non-null parse result becomes an item.
          Decimal val = StringUtils.isEmpty(sourceText) ? null : Decimal.parse(sourceText);

          if (val != null) {
            //需要添加一个项目数据
            CellValue item = new CellValue();
            item.setItem(itemName);
            item.setText(sourceOriginText);
            item.setValueType(columnValueType[col]);
            //设置参数
            AxisContainer container2 = new AxisContainer(container);
            container2.setPeriod((String[]) columnPeriod[col]);
            item.setAxisContainer(container2);
            item.compile(this.parseContext);
            this.addItem(item);
          }
        }
      }
    }
    // Returns true once the table qualifies, even if no cell held a number.
    return true;
  }

  /**
   * 常用科目集
   */
  private static Set<String> skipLabels;

  static {
    //加入科目
    Map<String, FinaItem[]> items = FinaItems.getFinaItems();
    // At class load every FinaItem label and alias is added to HanLP's custom dictionary, so
    // dependency parsing keeps these terms as single words.
    for (FinaItem[] arr : items.values()) {
      for (FinaItem each : arr) {
        String label = each.getLabel();
        CustomDictionary.add(label);
        if (each.getAlias() != null) {
          for (String alias : each.getAlias()) {
            CustomDictionary.add(alias);
          }
        }
      }
    }
    //常用科目
    skipLabels = new HashSet<>();
    // Labels allowed to repeat in a table's first column without rejecting the table.
    skipLabels.add("其中：优先股");
    skipLabels.add("永续债");
  }

  /**
   * The outline is built and normalized first because table and paragraph headings are resolved
   * against it through getHeader.
   */
  private void analyzeDocument() {
    this.step("规范化目录结构...");
    OutlineTree outline = new OutlineTree();
    outline.setCacheWdParagraph(true);
    outline.loadOutline(document);
    this.getParseContext().setOutline(outline);

    //处理目录结构
    OutlineFormatter fomatter = new OutlineFormatter();
    fomatter.normalize(outline);

    this.step("分析表格数据...");
    // Orders are refreshed before the top-level list is taken, so the list and the backward
    // searches follow the current document order.
    document.updateOrders(); //更新段落及表格所在次序
    this.topElements = XdmHelper.getTopVisualElements(document.getDocumentElement());

    // Must run before the dictionary loop and parseParagraphs, both of which read the labels it
    // collects.
    processTables();

    //将所有数值标题添加到分词器里，这样提取的词语如果等于已有的标题，就不会被拆分了
    for (String s : cellItems.keySet()) {
      CustomDictionary.add(s);
    }

    this.step("分析段落...");

    //--------------------------------------
    //处理段落内容
    //--------------------------------------
    parseParagraphs();

    // In debug mode dumps every collected label with each value's text, axis container and value
    // type.
    if (this.getOption().isDebug()) {
      System.out.print(cellItems.size() + " 项数据");
      for (Map.Entry<String, List<CellValue>> items : cellItems.entrySet()) {
        System.out.println(items.getKey());
        List<CellValue> cs = items.getValue();
        for (CellValue c : cs) {
          System.out.println("   " + c.getText() + " " + c.getAxisContainer().toString() + " " + c.getValueType());
        }
      }
    }
  }

  /**
   * A paragraph is parsed only when its outline heading names a known item, tried three ways:
   * as-is, with full-width colons removed, and with colons removed plus 合计. Example: heading
   * "应收账款：" is tried as "应收账款：", "应收账款" and "应收账款合计".
   */
  private void parseParagraphs() {
    int len = this.topElements.size();
    for (int i = 0; i < len; i++) {
      TopVisualElement el = this.topElements.get(i);
      if (el instanceof WdParagraph) {
        WdParagraph p = (WdParagraph) el;

        OutlineNode on = p.getHeader(getParseContext().getOutline(), true);
        if (on != null) {
          String text = CLRString.trimAll(on.getPureText());

          boolean isTitle = FinaItems.isFinaItem(text) || this.cellItems.containsKey(text);
          if (!isTitle) {
            //文本与中文冒号结尾，去掉冒号再比较
            String s1 = org.apache.commons.lang.StringUtils.replace(text, "：", "");
            // Compares references: commons-lang replace hands back the same string when no colon
            // is found, so the retry runs only when something was removed.
            if (s1 != text)
              isTitle = FinaItems.isFinaItem(s1) || this.cellItems.containsKey(s1);
          }
          if (!isTitle) {
            //再试去掉"：某某"，加上“合计”
            String s1 = org.apache.commons.lang.StringUtils.replace(text, "：", "");
            s1 += "合计";
            // This always differs from text because 合计 was appended, so the third lookup always
            // runs when the first two fail.
            if (s1 != text)
              isTitle = FinaItems.isFinaItem(s1) || this.cellItems.containsKey(s1);
          }
          if (isTitle) {
            AxisContainer container = new AxisContainer(this.getParseContext());
            container.setHeader(on);
            // Paragraph containers share the map with table containers, keyed by the element
            // itself.
            this.tableContainers.put(p, container);

            //尝试从标题获取一些额外参数
            OutlineNode n = container.getHeader();
            while (n != null) {
              String text1 = n.getPureText();
              if (text1.contains("合并"))
                container.addAxis("considateType", "合并");
              else if (text1.contains("本部") || text1.contains("母公司"))
                container.addAxis("considateType", "母公司");

              if (text1.contains("发行人"))
                container.addAxis("compRole", "发行人");
              n = n.getParentNode();
            }

            //编制单位在下面，继续找
            String name = findPreparerName(i);
            if (!StringUtils.isEmpty(name)) {
              container.addAxis("compRole", name);
            }

            // Unlike tables, no currency or unit search is made for paragraphs.
            parseParagraphElement(p, container);
          }
        }
      }
    }
  }

  /**
   * Skips paragraphs whose range text has no digit; the active element is set only while parsing
   * and cleared in finally, even if parsing throws.
   */
  private void parseParagraphElement(WdParagraph p, AxisContainer container) {
    String text = p.getRange().getText();
    //包含数字的文本才处理
    if (StringUtils.isEmpty(text) || !NlpHelper.hasNumber(text))
      return;

    getParseContext().setActiveWordElement(p);
    try {
      parseParagraph(text, container);
    } finally {
      getParseContext().setActiveWordElement(null);
    }
  }

  /**
   * Splits on the Chinese full stop and skips sentences without digits. Each remaining sentence is
   * normalized and dependency-parsed, and it is handed to the TextBlock only if it holds a word
   * tagged "m" and a word the context knows as a concept. All sentences feed one TextBlock, which
   * is kept only if it gathered sentences.
   */
  public void parseParagraph(String paragraph, AxisContainer container) {
    TextBlock tb = new TextBlock();
    String[] sentences = StringUtils.split(paragraph, '。');
    for (String sentence : sentences) {
      if (!NlpHelper.hasNumber(sentence)) {
        //包含数字的文本才处理
        continue;
      }

      String normalized = NlpHelper.normalizeText(sentence);

      //--------------------------------------
      //判定成Block
      //--------------------------------------
      boolean hasM = false;
      boolean hasCN = false;
      CoNLLSentence dp = HanLP.parseDependency(normalized);
      if (this.getOption().isDebug())
        System.out.println(NlpHelper.toString(dp));

      for (CoNLLWord word : dp.getWordArray()) {
        if ("m".equals(word.POSTAG)) {
          hasM = true;
        } else if (getParseContext().hasConcept(word.NAME)) {
          hasCN = true;
        }
      }

      if (hasM && hasCN) {
        //尝试从语义识别得到更准确的分类
        tb.parse(dp, sentence, container, this.parseContext);
      }
    }

    if (tb.getSentences() != null && tb.getSentences().size() > 0) {
      this.textBlocks.add(tb);
    }
  }

  protected void init() {
    // Keeps a result created earlier by sendMessage, so messages sent before parse are not lost.
    if (this.result == null) {
      this.result = new ValidateResult();
    }
  }

  public void sendMessage(XbrlMessage message) {
    // Null messages are ignored; the result is created on demand so messages can arrive before
    // init.
    if (message != null) {
      if (this.result == null) {
        this.result = new ValidateResult();
      }
      this.result.addError(message, null);
    }
  }

  public ValidateResult getValidateResult() {
    return this.result;
  }

  public ProgressCallback getProgress() {
    return this.progressCallback;
  }

  public void setProgress(ProgressCallback value) {
    // Null falls back to a default callback, so step never calls a null reference.
    this.progressCallback = (value == null ? new DefaultProgressCallback() : value);
  }
}
