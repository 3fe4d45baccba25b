// Stand-in for the maker's org.xbrl.word.common.BasePooledProcessorFactory (library not served by any registry): the
// commons-pool factory of the server's pooled processors, one kind per process type; subclasses create them.
package org.xbrl.word.common;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.xbrl.word.common.processor.PooledProcessor;
import org.xbrl.word.common.processor.ProcessType;

public abstract class BasePooledProcessorFactory extends BaseKeyedPooledObjectFactory<ProcessType, PooledProcessor> {
	@Override
	public PooledObject<PooledProcessor> wrap(PooledProcessor processor) {
		return new DefaultPooledObject<PooledProcessor>(processor);
	}

	/** Closes the processor when the pool drops it. */
	@Override
	public void destroyObject(ProcessType key, PooledObject<PooledProcessor> p) throws Exception {
		if (p.getObject() != null)
			p.getObject().close();
	}
}
