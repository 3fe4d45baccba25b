/*
 * Collects the SentenceBlocks of a text; parse runs a fresh SentenceBlock on one sentence and
 * keeps it only when it found values.
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;

import java.util.ArrayList;
import java.util.List;

public class TextBlock {

	/**
	 * Null until the first block is added; null blocks are ignored.
	 */
	private List<SentenceBlock> sentences;

	public List<SentenceBlock> getSentences() {
		return this.sentences;
	}

	public void addSentence(SentenceBlock sentence) {
		if (sentence == null)
			return;
		if (this.sentences == null) {
			this.sentences = new ArrayList<>();
		}
		this.sentences.add(sentence);
	}

	public boolean parse(CoNLLSentence nlpSentence, String paragraph, AxisContainer container,
			ParseContext ctx) {
		SentenceBlock block = new SentenceBlock();
		if (block.parse(nlpSentence, paragraph, container, ctx)) {
			this.addSentence(block);
			return true;
		}
		return false;
	}
}
