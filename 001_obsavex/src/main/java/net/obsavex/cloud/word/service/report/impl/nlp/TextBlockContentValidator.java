/*
 * Checks numbers quoted inside text-block string facts of an XBRL instance against the numeric
 * facts those sentences name. check runs three steps in order, all sharing one NlpContext.
 * loadLabelsAndPeriod maps Chinese label texts to concepts, adds them to HanLP's custom dictionary
 * and picks a report period. parseTextBlocks keeps sentences whose dependency parse holds both a
 * numeral and a known label. matchBlockValues compares each parsed value with facts of the same
 * period end, and reportValueMismatch turns disagreements with dimensionless facts into warnings
 * in the ValidateResult.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import com.ctc.wstx.io.UTF8Writer;
import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;
import com.hankcs.hanlp.dictionary.CustomDictionary;
import com.hankcs.hanlp.utility.Predefine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WordDocument;

import system.io.Path;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * TextBlock内容校验
 */
public class TextBlockContentValidator {
	private static final Logger logger = Logger.getLogger(TextBlockContentValidator.class);
	private XbrlInstance xbrl;
	private ValidateResult result;
	private NlpContext nlpContext;
	/**
	 * Facts keyed by concept QName, built once in the constructor and read by both matching
	 * methods.
	 */
	private Map<QName, List<Fact>> factsByName;
	private TaxonomySet taxonomy;

	static {
	    //需要根据情况动态指定资源目录路径
	    if (Predefine.HANLP_PROPERTIES_PATH == null && SystemUtils.IS_OS_WINDOWS) {
            // Runs only on Windows and only while HanLP has no properties path yet;
            // hanlp.properties is looked up through the context class loader, falling back to
            // HanLP's own loader.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) classLoader = HanLP.Config.class.getClassLoader();

            try {
                InputStream in = classLoader.getResourceAsStream("hanlp.properties");
                if (in != null) {
                    Properties p = new Properties();
                    p.load(new InputStreamReader(in, "UTF-8"));
                    String root = p.getProperty("root", "");
                    // The length check makes charAt(1) readable; a root whose second character is
                    // ':' already has a drive and is left unchanged.
                    if (root != null && root.length() > 2) {
                        //文件路径未带盘符时，先用程序的盘符，不存在则依次改用D:、C:
                        if (root.charAt(1) != ':') {
                            // The drive comes from the canonical working directory, e.g. working
                            // dir "E:\app" and root "/data/" give "E:/data/"; if that is missing
                            // D: then C: is tried, and C: is kept even when it does not exist.
                            String drv = new File(".").getCanonicalPath();
                            if (drv.length() > 2 && drv.charAt(1) == ':') {
                                String path = new StringBuilder(drv.substring(0, 2)).append(root).toString();
                                if (!new File(path).exists()) {
                                    path = new StringBuilder("D:").append(root).toString();
                                    if (!new File(path).exists()) {
                                        path = new StringBuilder("C:").append(root).toString();
                                    }
                                }

                                System.out.println(new StringBuilder("auto detect nlp data: ").append(path).toString());
                                p.setProperty("root", path);
                                // The adjusted properties go to hanlp.properties in the JVM temp
                                // directory, and HanLP is pointed at that file only after store
                                // returns without error.
                                String tempFile = Path.combine(SystemUtils.getJavaIoTmpDir().toString(), "hanlp.properties");

                                FileOutputStream fos = new FileOutputStream(tempFile);
                                try {
                                    p.store(new UTF8Writer(null,fos,true), "auto prefix root");
                                    Predefine.HANLP_PROPERTIES_PATH = tempFile;
                                } finally {
                                    if (fos != null) fos.close();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //忽略自动检测资源目录时的异常
            }

        }
    }

	/**
	 * The facts map and DTS are cached here; the NlpContext is created lazily by getNlpContext or
	 * check.
	 */
	public TextBlockContentValidator(XbrlInstance xbrl, ValidateResult result) {
		this.xbrl = xbrl;
		this.result = result;
		this.factsByName = xbrl.getAllFacts(false);
		this.taxonomy = xbrl.getOwnerDTS();
	}

	public NlpContext getNlpContext() {
		if (this.nlpContext == null)
			this.nlpContext = new NlpContext();
		return this.nlpContext;
	}

	/**
	 * 执行校验
	 */
	public void check() {
		try {
			if (this.nlpContext == null)
				this.nlpContext = new NlpContext();
			// Order matters: labels must be in the context and dictionary before sentences are
			// parsed, and text blocks must exist before values are matched.
			this.nlpContext.setXbrl(xbrl);

			//加载节点与Label对应关系，用于标识句子的Key元素
			loadLabelsAndPeriod();

			//解析出文本块的句子
			parseTextBlocks(xbrl);

			//占位符替换
			placeholder();

			//匹配数值
			matchBlockValues();
		} catch (Throwable e) {
			// Throwable is caught so HanLP errors do not escape; warnings added before the failure
			// stay in result.
			logger.error("TextBlock NLP process:", e);
		}
	}

	/**
	 * 匹配文本中描述的数值与事实数值
	 */
	private void matchBlockValues() {
		// For each valid value, succeeds as soon as any fact of any concept under its label
		// agrees, dimensions included; only when none agrees is a warning considered.
		NlpContext nlpContext = this.nlpContext;
		XbrlConcept[] nodes;
		for (TextBlock tb : nlpContext.getTextBlocks()) {
			for (InlineValue v : tb.getValues()) {
				if (!v.isValid()) {
					continue;
				}
				// A label may map to several concepts; values whose label maps to none are
				// skipped.
				nodes = nlpContext.getConcept(v.getLabel());
				if (nodes == null || nodes.length == 0) {
					continue;
				}
				int decimals = v.getDecimals();
				boolean verified = false;
				for (XbrlConcept node : nodes) {
					List<Fact> facts = this.factsByName.get(node.getQName());
					if (facts != null) {
						for (Fact fact : facts) {
							Context c = fact.getContext();
							if (c == null) {
								continue;
							}
							// The context's period pair value (its end) must equal the value's
							// period end date as strings.
							if (StringUtils.equals((CharSequence) c.getPeriodDuration().getValue(), v.getPeriodEndDate())) {
								// Both sides are rounded to the smaller decimals; e.g. text
								// decimals 2 and fact decimals "0" give dec 0, so differences
								// below one unit are ignored. A fact whose decimals does not parse
								// falls back to the default argument 0.
								int dec = Math.min(decimals, Int32.parse(fact.getDecimals(), 0));
								verified = NlpHelper.getDecimalRoundedValue(v.getDecimalValue(), dec)
									.compareTo(NlpHelper.getDecimalRoundedValue(fact.getInnerText(), dec)) == 0;
								if (verified) break;
							}
						}
					}
					if (verified) break;
				}

				if (!verified) {
					//校验失败，按不带维度的事实再次校验，并报错
					XbrlConcept node = findConceptByLabel(v.getLabel(), nodes);
					if (node == null) {
						String label = v.getLabel();
						if (label.endsWith("金额")) {
							node = findConceptByLabel(label.substring(0, label.length() - 2), nodes);
						} else if (label.endsWith("净额")) {
							node = findConceptByLabel(label.substring(0, label.length() - 2), nodes);
						}
					}
					// If no concept can be chosen the mismatch is not reported.
					if (node == null) {
						continue;
					}
					reportValueMismatch(v, node, tb);

				}
			}

		}
	}

	/**
	 * Only dimensionless facts with the same period end are compared, and each unequal one adds
	 * its own warning, so several facts can produce several messages. The message uses the text
	 * block's zh-CN standard label with "[text block]" removed, and the error is tied to the
	 * fact's obsavexTag attribute.
	 */
	private void reportValueMismatch(InlineValue v, XbrlConcept node, TextBlock tb) {
		int decimals = v.getDecimals();
		List<Fact> facts = this.factsByName.get(node.getQName());
		if (facts != null) {
			for (Fact fact : facts) {
				Context c = fact.getContext();
				if (c == null) {
					continue;
				}
				if (StringUtils.equals((CharSequence) c.getPeriodDuration().getValue(), v.getPeriodEndDate())) {
					if (c.getDimensionContents().size() > 0) {
						continue;
					}
					int dec = Math.min(decimals, Int32.parse(fact.getDecimals(), 0));
					boolean verified = NlpHelper.getDecimalRoundedValue(v.getDecimalValue(), dec)
						.compareTo(NlpHelper.getDecimalRoundedValue(fact.getInnerText(), dec)) == 0;
					if (!verified) {
						String label = StringUtils.replace(XbrlHelper.getStandardLabel(taxonomy, tb.getFact().getConcept(), "zh-CN"), "[text block]", "").trim();
						String msg = new StringBuilder("“")
								.append(label)
								.append("”中")
								.append(v.toString(0))
								.append("，和独立披露数据项不一致：" + NlpHelper.formatNumber(fact.getInnerText()))
								.toString();
						XbrlMessage xmsg = new XbrlMessage("NLP", msg, MsgLevel.Warning, tb.getFact());
						result.addError(xmsg, tb.getFact().getAttributeValue(WordDocument.obsavexTag));
						logger.warn(msg);
					}
				}
			}
		}
	}

	/**
	 * With one concept it is returned whatever its label; otherwise the first concept whose zh-CN
	 * standard label equals label exactly, or null.
	 */
	private XbrlConcept findConceptByLabel(String label, XbrlConcept[] nodes) {
		XbrlConcept node = (nodes.length == 1) ? nodes[0] : null;
		if (node == null) { //多个节点，继续从标签文本中进行匹配
			TaxonomySet taxonomySet = xbrl.getOwnerDTS();
			for (XbrlConcept n : nodes) {
				if (StringUtils.equals(XbrlHelper.getStandardLabel(taxonomySet, n, "zh-CN"), label)) {
					node = n;
					break;
				}
			}
		}
		return node;
	}

	/**
	 * 占位符替换
	 */
	private void placeholder() {
	}

	/**
	 * 加载Concept绑定的标签与报告期信息
	 */
	private void loadLabelsAndPeriod() {
		// Only concepts that have facts are scanned; label arcs with use Optional whose target is
		// a Label in a language starting with "zh" contribute their trimmed text.
		TaxonomySet taxonomySet = xbrl.getOwnerDTS();
		XbrlConcept node;
		NlpContext nlpContext = this.nlpContext;
		Collection<RelationshipSet> relationships = taxonomySet.getLabelRelationships();
		for (QName eid : (Set<QName>) xbrl.getAllFacts(true).keySet()) {
			node = taxonomySet.getConcept(eid);
			if (node == null) {
				continue;
			}

			for (RelationshipSet rs : relationships) {
				List<Relationship> rels = rs.getChildren(node);
				for (Relationship r : rels) {
					if (r.arc().getUse() == ArcUse.Optional) {
						Object o = r.toTarget();
						if (o == null) {
							continue;
						}
						if (o instanceof Label) {
							Label label = (Label)o;
							String lang = label.getLang();
							if (lang != null && lang.startsWith("zh")) {
								String text = label.getInnerText().trim();
								nlpContext.addConcept(text, node);

								//加入到分词字典中
								CustomDictionary.add(text);
							}
						}
					}
				}
			}
		}
		// A report period is chosen only when none is set: the contextRef used most by facts
		// without a unitRef wins, e.g. counts {A:5, B:7} pick B; ties keep whichever HashMap
		// iteration meets first. The period pair key is the start, the value the end.
		if (StringUtils.isEmpty(nlpContext.getReportEndDate())) {
			Map<String, Integer> contextRefs = new HashMap<>();
			countContextRefs(xbrl, contextRefs, 0);
			String contextRef = null;
			Integer max = 0;
			for (Map.Entry<String, Integer> e : contextRefs.entrySet()) {
				if (contextRef == null) {
					contextRef = e.getKey();
					max = e.getValue();
				} else if (e.getValue() > max) {
					contextRef = e.getKey();
					max = e.getValue();
				}
			}
			if (!StringUtils.isEmpty(contextRef)) {
				Context context = xbrl.getContext(contextRef);
				if (context != null) {
					Pair p = context.getPeriodDuration();
					nlpContext.setReportEndDate((String)p.getValue());
					nlpContext.setReportStartDate((String)p.getKey());
				}
			}
		}
	}

	/**
	 * Depth-first walk over the instance. nLevel starts from the caller's value and rises by one
	 * per counted fact in this sibling list; once above 10 the remaining siblings are skipped, so
	 * only the first facts shape the tally.
	 */
	private void countContextRefs(XdmElement parent, Map<String, Integer> contextRefs, int nLevel) {
		Fact fact;
		String contextRef;
		Integer count;
		for (XdmNode child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!child.isElement()) {
				continue;
			}
			XdmElement item = (XdmElement)child;
			if (child instanceof Fact) {
				fact = (Fact)child;
				contextRef = fact.getContextRef();
				if (!StringUtils.isEmpty(contextRef) && StringUtils.isEmpty(fact.getUnitRef())) {
					count = contextRefs.get(contextRef);
					contextRefs.put(contextRef, count == null ? 1 : (count + 1));
					nLevel ++;
				}

			}

			countContextRefs(item, contextRefs, nLevel);

			if (nLevel > 10) return;
		}
	}

	/**
	 * 解析文本块的句子
	 */
	private void parseTextBlocks(XdmElement parent) {
		// Walks Fact children only: string items are parsed, tuples are recursed into, other items
		// are ignored.
		for (XdmNode child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Fact)) {
				continue;
			}
			Fact fact = (Fact)child;
			if (fact.isItem() && fact.getConcept() != null && fact.getConcept().isStringItem()) {
				parseFactSentences(fact, nlpContext);
			} else if (fact.isTuple()) {
				parseTextBlocks(fact);
			}
		}
	}

	/**
	 * Text is split on the Chinese full stop; StringUtils.split drops empty pieces. The normalized
	 * sentence is parsed, while TextBlock.parse also receives the original sentence.
	 */
	private void parseFactSentences(Fact fact, NlpContext nlpContext) {
		String text = fact.getInnerText();
		if (StringUtils.isEmpty(text) || !NlpHelper.hasNumber(text)) {
			return;
		}
		//中文分句
		boolean hasQuantity, hasEntity;
		for (String s : StringUtils.split(text, '。')) {
			if (!NlpHelper.hasNumber(s)) {
				continue;
			}
			//规整化文本
			String normalized = NlpHelper.normalizeText(s);

			//解析依存句法
			hasQuantity = hasEntity = false;
			CoNLLSentence sentence = HanLP.parseDependency(normalized);
			for (CoNLLWord word : sentence.getWordArray()) {
				// "m" is HanLP's numeral tag; because concept labels were added to the custom
				// dictionary they can segment as single words matched by hasConcept.
				if ("m".equals(word.POSTAG)) {
					hasQuantity = true;
				} else if (this.nlpContext.hasConcept(word.NAME)) {
					hasEntity = true;
				}
			}

			if (!hasQuantity || !hasEntity) {
				continue;
			}

			// Debug output goes to standard output, not the logger.
			if (logger.isDebugEnabled()) {
				for (CoNLLWord word : sentence.getWordArray()) {
					System.out.println(word);
				}
			}

			// A block is kept only when parse returns true, and its source fact is set afterwards.
			TextBlock tb = new TextBlock();
			if (tb.parse(sentence, s, fact, nlpContext)) {
				tb.setFact(fact);
				nlpContext.addTextBlock(tb);
			}
		}
	}

	/**
	 * Loads an instance from a local file and runs the check; the result is not printed.
	 */
	public static void main(String[] args) throws IOException {
		String file = "D:/temp/pdf/430418_示例公司_1585050829_515486.xml";
		XbrlLoader loader = new XbrlLoader();
		loader.load(file);
		XbrlInstance xbrl = XbrlHelper.getXbrlInstance(loader.getDocument(file));

		ValidateResult result = new ValidateResult();
		TextBlockContentValidator validator = new TextBlockContentValidator(xbrl, result);
		validator.check();
	}
}
