/*
 * Turns one dependency-parsed sentence into InlineValue amounts. For each noun in a subject role,
 * parse goes to its head verb. It builds values from that verb's objects, and from objects joined
 * to them, that carry a single numeral modifier. When several values come from one subject, they
 * are paired one-to-one with date-like words. Each kept value is then compiled against the
 * NlpContext. The result list is rebuilt on every parse call.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import org.apache.log4j.Logger;

/**
 * 语义理解后文本块
 */
public class TextBlock {

    private final static Logger logger = Logger.getLogger(TextBlock.class);
    /**
     * This stays null until a value is added, so getValues can return null.
     */
    private List<InlineValue> values;
    private String paragraph;
    private Fact fact;

    private void addValue(InlineValue value) {
        if (values == null)
            values = new ArrayList<InlineValue>();
        values.add(value);
    }

    /**
     * 执行开始
     *
     * @param cs
     */
    public boolean parse(CoNLLSentence cs, String paragraph, Fact fact, NlpContext ctx) {
        // The paragraph must be set before buildValue runs, because buildValue copies it into each
        // new value.
        this.paragraph = paragraph;
        // 清空
        values = null;

        for (CoNLLWord word : cs.getWordArray()) {
            // Only noun words in a subject-predicate relation start a value search.
            if (!word.POSTAG.startsWith("n"))
                continue;

            if (!word.DEPREL.equals("主谓关系"))
                continue;

            // 提取数值类别
            String category = null;
            List<CoNLLWord> children = cs.findChildren(word, "定中关系");
            for (CoNLLWord child : children) {
                // If several modifiers are concepts, the last one wins.
                if (ctx.hasConcept(child.LEMMA))
                    category = child.LEMMA;
            }

            // 动词
            CoNLLWord verb = word.HEAD;
            List<InlineValue> valsMain = new ArrayList<InlineValue>();
            {
                // ---------------- 主流程
                List<CoNLLWord> valueWords = cs.findChildren(verb, "动宾关系");
                if (valueWords.size() > 0) {
                    if (logger.isDebugEnabled())
                        logger.debug(new StringBuilder(String.valueOf(word.LEMMA)).append(verb.LEMMA)
                                .append(valueWords.get(0).NAME).toString());

                    // Each object and the objects joined to it share the verb as predicate and the
                    // category as qualifier.
                    for (CoNLLWord item : valueWords) {
                        // 项目数值
                        InlineValue cv = buildValue(item, cs, word.LEMMA);
                        if (cv != null) {
                            cv.predicate = verb.LEMMA;
                            cv.qualifier = category;
                            valsMain.add(cv);
                        }

                        children = cs.findChildren(item, "并列关系");
                        for (CoNLLWord item2 : children) {
                            // 项目数值
                            InlineValue cv2 = buildValue(item2, cs, word.LEMMA);
                            if (cv2 != null) {
                                cv2.predicate = verb.LEMMA;
                                cv2.qualifier = category;
                                valsMain.add(cv2);
                            }
                        }
                    }
                }
            }
            // Several values need one date word each. The i-th value, in the order built, gets the
            // i-th date by word ID. If the counts differ, none of this subject's values are kept.
            if (valsMain.size() > 1) {
                List<CoNLLWord> dateWords = new ArrayList<CoNLLWord>();
                children = cs.findChildren(verb, "状中结构");
                for (CoNLLWord dateNode : children) {
                    if (NlpHelper.hasNumber(dateNode.LEMMA)) {
                        dateWords.add(dateNode);
                        // 采集子节点
                        collectNumericWords(dateNode, cs, dateWords);
                    }
                }
                // As a fallback, dates come from the subject's attributive modifiers. A
                // non-numeric modifier's own modifiers are searched one level deeper.
                if (dateWords.size() == 0) {
                    // 日期在名词的修饰语中
                    children = cs.findChildren(word, "定中关系");
                    for (CoNLLWord wd : children) {
                        if (NlpHelper.hasNumber(wd.LEMMA)) {
                            dateWords.add(wd);
                            collectNumericWords(wd, cs, dateWords);
                        } else {
                            // 再来一次
                            List<CoNLLWord> dates = cs.findChildren(wd, "定中关系");
                            for (CoNLLWord wd2 : dates) {
                                if (NlpHelper.hasNumber(wd2.LEMMA)) {
                                    dateWords.add(wd2);
                                    collectNumericWords(wd2, cs, dateWords);
                                }
                            }
                        }
                    }
                }
                NlpHelper.sort(dateWords);
                if (dateWords.size() == valsMain.size()) {
                    // 将日期配对关联到值
                    for (int i = 0; i < valsMain.size(); i++) {
                        valsMain.get(i).periodText = dateWords.get(i).LEMMA;
                        addValue(valsMain.get(i));
                    }
                }
            } else if (valsMain.size() == 1) {
                // 只有一个
                addValue(valsMain.get(0));
            }
        }
        // Values that fail compile stay in the list as invalid. The return value only reports
        // whether any value was collected, valid or not.
        if (values != null)
            for (InlineValue val : values) {
                logger.info(val);
                val.compile(ctx);
            }
        return values != null && values.size() > 0;
    }

    /**
     * Adds every attributive descendant whose lemma holds a digit, recursing down the chain. A
     * non-numeric node stops its branch.
     */
    private void collectNumericWords(CoNLLWord word, CoNLLSentence cs, List<CoNLLWord> words) {
        List<CoNLLWord> children = cs.findChildren(word, "定中关系");
        for (CoNLLWord wd : children) {
            if (NlpHelper.hasNumber(wd.LEMMA)) {
                words.add(wd);
                collectNumericWords(wd, cs, words);
            }
        }
    }

    private InlineValue buildValue(CoNLLWord item, CoNLLSentence cs, String name) {
        List<CoNLLWord> valueNodes = cs.findChildren(item, "定中关系");
        // The object must have exactly one attributive child with a coarse tag starting with "m".
        // The object word becomes the unit and that child's text becomes the number.
        if (valueNodes.size() == 1) {
            CoNLLWord val = valueNodes.get(0);
            if (val.CPOSTAG.startsWith("m")) {
                // 是数值
                InlineValue cv = new InlineValue();
                cv.setParagraph(paragraph);
                // 项目名称
                cv.name = name;
                // 单位
                cv.unit = item.LEMMA;
                // 数值
                cv.text2 = val.LEMMA;
                return cv;
            }
        }
        return null;
    }

    public List<InlineValue> getValues() {
        return values;
    }

    public void setValues(List<InlineValue> values) {
        this.values = values;
    }

    public Fact getFact() {
        return fact;
    }

    public void setFact(Fact fact) {
        this.fact = fact;
    }

}
