// Stand-in for the maker's org.xbrl.word.common.MultipleChannelProcessor (library not served by any registry): an
// async IO channel the server creates, sets up and runs on its own thread.
package org.xbrl.word.common;

public interface MultipleChannelProcessor extends Runnable {
	void setup(WordServerBase server, int index);

	int getChannelType();
}
