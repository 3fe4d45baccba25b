/*
 * Holds a buildPie entry point that accepts a JFreeChart pie dataset.
 */
package net.obsavex.cloud.word.service.report.impl;

import org.jfree.data.general.DefaultPieDataset;

public class ImageBuilder {	
	public void buildPie(DefaultPieDataset data){
	}
}
