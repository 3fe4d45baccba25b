/*
 * Adds nothing to CustomIndexExecutor beyond passing the processor to its constructor.
 */
package net.obsavex.cloud.word.query.impl;

import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;

public class BlockIndexExecutor extends CustomIndexExecutor {

  public BlockIndexExecutor(QueryProcessorImpl processor) {
    super(processor);
  }
}
