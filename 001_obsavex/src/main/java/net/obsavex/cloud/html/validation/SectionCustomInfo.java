/*
 * Per-section customization hooks bound to a document mapping: getSelectedOption returns the
 * option it is given, getSystemContent yields null, and ClearTempFiles and the constructor do
 * nothing.
 */
package net.obsavex.cloud.html.validation;

import org.xbrl.word.tagging.WdRange;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapSection;

import system.lang.GenericMutable;

public class SectionCustomInfo {
  public SectionCustomInfo(DocumentMapping documentMapping){
		
	}
	public MapSection getSelectedOption(WdRange fromRange, MapSection selectedOption) {
        return selectedOption;
    }
	public WdRange getSystemContent(WdRange fromRange, MapSection selectedOption, WordDocument _activeDocument, GenericMutable<WordDocument> template) {
        return null;
    }
	public void ClearTempFiles(){
		
	}
}
