/*
 * Runs the validator with content updating switched on and rewrites each inconsistent number in
 * its sentence and Word paragraph. update sets the parser option and calls validate, and the
 * checks then call back into updateContent with a corrected value in base units. Each rewrite is
 * recorded as an info message in updateResult, and the edited paragraph is added to
 * changedParagraphs, which getChangedParagraphs returns.
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WordDocument;
import net.obsavex.cloud.data.velocity.StringHelper;

public class OpenXmlContentUpdater extends OpenXmlContentValidator {
	private static final Logger logger = Logger.getLogger(OpenXmlContentUpdater.class);
	private ValidateResult updateResult = new ValidateResult();

	public OpenXmlContentUpdater(WordDocument doc) {
		super(doc);
	}

	public ValidateResult getUpdateResult() {
		return updateResult;
	}

	/**
	 * A set, so a paragraph edited several times is listed once.
	 */
	private Set<WdParagraph> changedParagraphs = new HashSet<WdParagraph>();

	@Override
	protected void updateContent(InlineValue text, SentenceBlock ph, BigDecimal okValue) {
		try {
			WdParagraph wph = (WdParagraph) ph.getWordParagraph();
			String orginText = ph.getParagraph();
			// Converts the base-unit value back to the written unit; divide with only a rounding
			// mode keeps okValue's scale, so 30000 with scale 10000 gives 3.
			BigDecimal realValue = okValue.divide(text.getValueScale(), RoundingMode.HALF_UP);
			String value = StringHelper.formatComma(realValue.toPlainString());
			// If the scale is 0.01, a ratio of 0.1234 divides to 12.3400, and dropping two decimal
			// places gives "12.34%".
			if (text.numberPrefix.endsWith("%")) {
				int newscale = realValue.scale() - 2;
				realValue = realValue.setScale(newscale, RoundingMode.HALF_UP);
				value = StringHelper.formatComma(realValue.toPlainString()) + "%";
			}

			if (!text.sourceWord.LEMMA.equals(value)) {
				text.sourceWord.LEMMA = value;
			}

			// Changing the token's lemma and joining every lemma of the sentence rebuilds the
			// sentence with the new number.
			StringBuilder sb = new StringBuilder(orginText.length() + 5);
			for (CoNLLWord w : text.sourceSentence) {
				sb.append(w.LEMMA);
			}
			String newtext = sb.toString();

			String paragraphText = ph.getWordParagraph().getInnerText();
			// Replaces every exact occurrence of the old sentence; if the paragraph text does not
			// contain it, the paragraph text stays the same.
			paragraphText = StringUtils.replace(paragraphText, orginText, newtext);

			System.out.println("update " + text.numberPrefix + " ==> " + value);
			System.out.println(orginText);
			System.out.println(newtext);

			// Storing the new sentence lets a later update in the same sentence find it in the
			// already rewritten paragraph text.
			ph.setParagraph(newtext);

			wph.setText(paragraphText);

			changedParagraphs.add(wph);

			String msg = "更新: " + text.numberPrefix + " ==> " + value + " " + newtext;
			XbrlMessage m = new XbrlMessage("内容同步", msg, MsgLevel.Info, null);
			this.updateResult.addError(m, null);

		} catch (Throwable tt) {
			logger.error("updatent nlp content", tt);
		}
	}

	public Collection<WdParagraph> getChangedParagraphs() {
		return changedParagraphs;
	}

	/**
	 * Sets the update option before validate runs the parse and the checks, whose update branches
	 * test getParseContext().isUpdate().
	 */
	public void update() {
		this.getParseContext().getParser().getOption().setUpdateContent(true);
		this.validate();
	}
}
