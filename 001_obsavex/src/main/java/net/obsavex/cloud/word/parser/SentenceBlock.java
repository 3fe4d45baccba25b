/*
 * Extracts numeric values for known concepts from one dependency-parsed Chinese sentence and
 * stores them as InlineValue objects. parse first tries parseSimple, a left-to-right scan for a
 * concept word followed by numbers with units or a "占 … 比例" ratio. If that finds nothing or
 * throws, parse falls back to a tree walk over subject, verb and object relations. Both paths pair
 * values with period words by position, pass kept values through addValue and compile each one
 * against the ParseContext. On success, parse records the mode and the context's active word
 * element. The fields values, paragraph and axisContainer are shared by the helpers and are set or
 * reset on each call.
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import system.lang.Int32;
import system.qizx.xdm.XdmElement;

public class SentenceBlock
{
    private static final Logger logger = Logger.getLogger(SentenceBlock.class);

    /**
     * Results of the last pass; null until addValue stores the first value, and reset to null at
     * the start of each pass.
     */
    private List<InlineValue> values;

    private Fact fact;

    private String paragraph;

    /**
     * Container given to parse; addValue builds each value's own AxisContainer from it, so it must
     * be set before any value is added.
     */
    private AxisContainer axisContainer;

    private ParseMode mode;

    private XdmElement wordParagraph;

    public ParseMode getMode()
    {
        return mode;
    }

    public void setMode(ParseMode mode)
    {
        this.mode = mode;
    }

    public String getParagraph()
    {
        return paragraph;
    }

    public void setParagraph(String paragraph)
    {
        this.paragraph = paragraph;
    }

    /**
     * Creates the list on first use, then gives the value a new AxisContainer constructed from the
     * current container, so values never share one container instance.
     */
    private void addValue(InlineValue value)
    {
        if (values == null)
            values = new ArrayList<>();
        value.setAxisContainer(new AxisContainer(axisContainer));
        values.add(value);
    }

    /**
     * Handles only the first word tagged "nz" whose lemma ctx knows as a concept, and returns true
     * when at least one value was kept. It works on flat word order: periods come from the words
     * before the concept, values from the words after it. It returns false at once on a verb
     * followed by a noun that is not the "占 … 比例" pattern.
     */
    private boolean parseSimple(CoNLLSentence sentence, String paragraph, AxisContainer container,
            ParseContext ctx)
    {
        // The local list named values below shadows this field, so only addValue writes results
        // here.
        this.paragraph = paragraph;
        this.values = null;
        this.axisContainer = container;

        String conceptName;
        CoNLLWord[] wordArray = sentence.getWordArray();
        InlineValue value;
        InlineValue vd;
        List<InlineValue> values = new ArrayList<>();
        List<InlineValue> vls = new ArrayList<>();

        int len = wordArray.length;
        for (int i = 0; i < len; i++)
        {
            CoNLLWord m = wordArray[i];
            boolean nz = "nz".equals(m.POSTAG);
            if (!nz)
                continue;

            if (!ctx.hasConcept(m.LEMMA))
                continue;
            
            conceptName = m.LEMMA;
            // Period texts are read from the words before the concept, from index 0 up to i.
            List<String> periods = NlpHelper.getPeriods(wordArray, 0, i);
    
            for (int j = i + 1; j < len; j++)
            {
                CoNLLWord n = wordArray[j];
                // A verb followed by a noun is accepted only as "占" (accounts for) + noun + "比例"
                // (proportion); the noun becomes the denominator and every later numeral word
                // becomes a ratio value.
                if (n.POSTAG.startsWith("v"))
                {
                    if (j + 1 < len)
                    {
                        CoNLLWord next = wordArray[j + 1];
                        if (next.POSTAG.startsWith("n"))
                        {
                            String at = null;
                            if (n.LEMMA.equals("占")) // eg: 占A银行B比例为x%
                            {
                                if (j + 2 < len && wordArray[j + 2].LEMMA.equals("比例"))
                                {
                                    at = wordArray[j + 1].LEMMA;
                                    for (int k = j + 3; k < len; k++)
                                    {
                                        CoNLLWord x = wordArray[k];
                                        if (x.CPOSTAG.equals("m") && !StringUtils.isEmpty(x.LEMMA))
                                        {
                                            value = new InlineValue();
                                            value.conceptName = conceptName;
                                            value.denominator = at;
                                            value.numberPrefix = x.LEMMA;
                                            value.setSourceWord(x);
                                            
                                            // A numeral directly followed by a "%" numeral is
                                            // merged, e.g. "12.5" and "%" give "12.5%"; blanking
                                            // the "%" lemma makes the isEmpty check skip it on the
                                            // next k. This edits the sentence's words in place.
                                            if (k < len - 1)
                                            {
                                                CoNLLWord xn = wordArray[k+1];
                                                if (xn.CPOSTAG.equals("m") && xn.LEMMA.equals("%"))
                                                {
                                                    x.LEMMA = x.LEMMA + "%";
                                                    value.numberPrefix = x.LEMMA;
                                                    xn.LEMMA = "";
                                                    
                                                }
                                            }

                                            value.setSourceSentence(sentence);
                                            vls.add(value);
                                        }
                                    }
                                    break; // 条件已满足，不再继续分析
                                }
                                else
                                    return false;
                            }
                            else 
                                return false;
                        }
                    }
                }
                else if (n.POSTAG.equals("m") && j + 1 < wordArray.length
                        && wordArray[j + 1].POSTAG.equals("q"))
                {
                    // A numeral followed by a measure word (tag "q") gives a value whose unit is
                    // that word, e.g. "3" then "家" gives number 3 with unit 家.
                    vd = new InlineValue();
                    vd.setConceptName(conceptName);
                    vd.setNumberPrefix(n.LEMMA);
                    vd.setUnit(wordArray[j + 1].LEMMA);
                    vd.setSourceWord(n);
                    vd.setSourceSentence(sentence);
                    values.add(vd);
                }
            }

            // Matching is by position only; if the counts differ, e.g. two periods and three
            // values, that whole list is dropped. Each of the two lists is checked on its own.
            if (periods.size() == values.size()) // 表明每个值都有对应的期间
            {
                for (int k = 0; k < periods.size(); k++)
                {
                    values.get(k).setPeriodText(periods.get(k));
                    addValue(values.get(k));
                }
            }
            if (periods.size() == vls.size()) // 表明每个值都有对应的期间
            {
                for (int k = 0; k < periods.size(); k++)
                {
                    vls.get(k).setPeriodText(periods.get(k));
                    addValue(vls.get(k));
                }
            }

            break; // 如果有主类词存在，不再继续扫描后续的词
        }

        // Only kept values are compiled.
        if (this.values != null)
        {
            for (InlineValue v : this.values)
            {
                v.compile(ctx);
            }
        }

        if (this.values != null && this.values.size() > 0)
            return true;

        return false;
    }

    /**
     * Returns true when either pass kept a value. A Throwable from the simple pass is logged and
     * the NLP pass runs instead; errors in the NLP pass propagate to the caller.
     */
    public boolean parse(CoNLLSentence sentence, String paragraph, AxisContainer container,
            ParseContext ctx)
    {
        try
        {
            if (parseSimple(sentence, paragraph, container, ctx))
            {
                this.wordParagraph = ctx.getActiveWordElement();
                this.mode = ParseMode.Simple;
                return true;
            }
        }
        catch (Throwable t)
        {
            logger.error("sample parse: " + paragraph, t);
        }
        
        // parseSimple stores container as its first step, and this pass reuses it without
        // resetting it.
        this.paragraph = paragraph;
        this.values = null;

        String conceptName;
        CoNLLWord[] wordArray = sentence.getWordArray();

        InlineValue value;

        for (CoNLLWord m : wordArray)
        {
            // Each noun in a subject-predicate relation (主谓关系) is a candidate subject; its head
            // word is taken as the verb.
            boolean nz = m.POSTAG.startsWith("n") && m.DEPREL.equals("主谓关系");
            if (!nz)
                continue;
            conceptName = null;

            // Among the subject's attributive (定中关系) children, the last one that is a known
            // concept becomes the concept prefix; it stays null if there is none.
            List<CoNLLWord> conps = sentence.findChildren(m, "定中关系");
            for (CoNLLWord conp : conps)
            {
                if (ctx.hasConcept(conp.LEMMA))
                    conceptName = conp.LEMMA;
            }

            CoNLLWord verb = m.HEAD;
            final List<InlineValue> values = new ArrayList<>();
            // Each direct object (动宾关系) of the verb gives a value via createInlineValue, and so
            // does each coordinate (并列关系) child of an object, such as several amounts joined to
            // one verb.
            List<CoNLLWord> dobjs = sentence.findChildren(verb, "动宾关系");

            if (dobjs.size() > 0)
            {
                if (logger.isDebugEnabled())
                {
                    //  主+谓主 + 谓词
                    String abbranchName = m.LEMMA + verb.LEMMA + dobjs.get(0).NAME;
                    logger.debug(abbranchName);
                }

                for (CoNLLWord dobj : dobjs)
                {
                    value = this.createInlineValue(dobj, sentence, m.LEMMA);
                    if (value != null)
                    {
                        value.setChangeKind(verb.LEMMA);
                        value.setConceptPrefix(conceptName);
                        values.add(value);
                    }

                    // 动宾化是否有并列结构
                    for (CoNLLWord paraDobj : sentence.findChildren(dobj, "并列关系"))
                    {
                        value = createInlineValue(paraDobj, sentence, m.LEMMA);
                        if (value != null)
                        {
                            value.setChangeKind(verb != null ? verb.LEMMA : null);
                            value.setConceptPrefix(conceptName);
                            values.add(value);
                        }
                    }
                }
            }

            // With several values, period words are gathered from the numeric adverbial (状中结构)
            // children of the verb and their numeric attributive descendants. If there are none,
            // the numeric attributive children of the subject are used, looking one level deeper
            // under non-numeric ones.
            if (values.size() > 1)
            {
                // more one value, can't be resolve periodText directly.
                // should find the  state structure
                List<CoNLLWord> periods = new ArrayList<>();
                for (CoNLLWord periodWord : sentence.findChildren(verb,"状中结构"))
                {
                    if (NlpHelper.hasNumber(periodWord.LEMMA))
                    {
                        periods.add(periodWord);
                        collectNumberChildren(periodWord, sentence, periods);
                    }
                }
                if (periods.size() == 0)
                {
                    for (CoNLLWord p : sentence.findChildren(m, "定中关系"))
                    {
                        if (NlpHelper.hasNumber(p.LEMMA))
                        {
                            periods.add(p);
                            collectNumberChildren(p, sentence, periods);
                        }
                        else
                        {
                            for (CoNLLWord pp : sentence.findChildren(p, "定中关系"))
                            {
                                if (NlpHelper.hasNumber(pp.LEMMA))
                                {
                                    periods.add(pp);
                                    collectNumberChildren(pp, sentence, periods);
                                }
                            }
                        }
                    }
                }

                // Sorted before the range step, which compares neighbouring entries.
                NlpHelper.sort(periods);

                // 处理期间
                if (periods.size() > 0)
                {
                    // The array ps holds the entries as they were before inserts, so the loop runs
                    // over them while periods grows.
                    CoNLLWord[] ps = periods.toArray(new CoNLLWord[periods.size()]);
                    for (int i = 0; i < ps.length - 1; i++)
                    {
                        CoNLLWord ss = ps[i];
                        CoNLLWord se = ps[i + 1];
                        // Two period words two IDs apart with "-" between them, e.g. "2015年" -
                        // "2018年", form a range. The first four characters of each are read as
                        // years, and 2016年 and 2017年 are inserted after the start, giving four
                        // periods. The inserted words take the end word's ID and tag. A year that
                        // fails to parse yields -1 and the range is skipped.
                        if (ss.ID + 2 == se.ID)
                        {
                            CoNLLWord q = wordArray[ss.ID];
                            if ("-".equals(q.LEMMA))
                            {
                                int beginYear = ps[i].LEMMA.length() >= 4
                                        ? Int32.parse(ps[i].LEMMA.substring(0, 4), -1) : -1;
                                int endYear = ps[i + 1].LEMMA.length() >= 4
                                        ? Int32.parse(ps[i + 1].LEMMA.substring(0, 4), -1) : -1;
                                if (beginYear != -1 && endYear != -1)
                                {
                                    for (int ii = beginYear + 1; ii < endYear; ii++)
                                    {
                                        periods.add(i + (ii - beginYear),
                                                new CoNLLWord(se.ID, ii + "年", se.CPOSTAG));
                                    }
                                }
                            }
                        }
                    }
                }

                // Again matching is by position only; on a count mismatch no value of this subject
                // is kept.
                if (periods.size() == values.size())
                {
                    for (int i = 0; i < values.size(); i++)
                    {
                        values.get(i).setPeriodText(periods.get(i).LEMMA);
                        addValue(values.get(i));
                    }
                }
            }
            else if (values.size() == 1)
            {
                // A single value is kept without period text.
                addValue(values.get(0));
            }
        }

        if (this.values != null)
        {
            for (InlineValue v : this.values)
            {
                v.compile(ctx);
            }
        }

        // Mode and wordParagraph are set only when this pass kept values; on false they keep
        // whatever they held before.
        if (this.values != null && this.values.size() > 0)
        {
            this.wordParagraph = ctx.getActiveWordElement();
            this.mode = ParseMode.NLP;
            return true;
        }

        return false;
    }

    /**
     * Depth-first walk. It appends each attributive child whose lemma has a number and recurses
     * into it; a child without a number ends that branch. The child parameter is the sentence.
     */
    private void collectNumberChildren(CoNLLWord word, CoNLLSentence child, List<CoNLLWord> periods)
    {
        for (CoNLLWord w : child.findChildren(word, "定中关系"))
        {
            if (NlpHelper.hasNumber(w.LEMMA))
            {
                periods.add(w);
                collectNumberChildren(w, child, periods);
            }
        }
    }

    /**
     * Builds a value only when the object has exactly one attributive child and that child's
     * coarse tag starts with "m". The object lemma becomes the unit and the child lemma the
     * number; conceptName here is the subject's lemma. Otherwise it returns null, and callers skip
     * it.
     */
    private InlineValue createInlineValue(CoNLLWord dobj, final CoNLLSentence sentence,
            String conceptName)
    {
        final List<CoNLLWord> values = sentence.findChildren(dobj, "定中关系");
        // 本应该为复杂结构关系, 如果是一个值的直接形式只可能是定中结构 .
        if (values.size() == 1)
        {
            final CoNLLWord cw = values.get(0);
            if (cw.CPOSTAG.startsWith("m"))
            {
                InlineValue value = new InlineValue();
                // Unlike values from the simple path, these also carry the paragraph text.
                value.setParagraph(this.paragraph);
                value.setConceptName(conceptName);
                value.setUnit(dobj.LEMMA);
                value.setNumberPrefix(cw.LEMMA);
                return value;
            }
        }

        return null;
    }

    /**
     * Null when no pass has kept a value.
     */
    public List<InlineValue> getValues()
    {
        return values;
    }

    public void setValues(List<InlineValue> values)
    {
        this.values = values;
    }

    public Fact getFact()
    {
        return fact;
    }

    public void setFact(Fact fact)
    {
        this.fact = fact;
    }

    public XdmElement getWordParagraph()
    {
        return wordParagraph;
    }

    public void setWordParagraph(XdmElement wordParagraph)
    {
        this.wordParagraph = wordParagraph;
    }

}
