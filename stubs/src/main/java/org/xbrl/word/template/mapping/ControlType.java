// Stand-in for org.xbrl.word.template.mapping.ControlType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** Kind of input control a mapped item shows. */
public enum ControlType {
	Default, TextArea, CellText, CellRichText, Picture, File, DatePicker, CustomCheckbox, ConfirmCheckbox,
	CustomMultiCheck, MultipleCombobox
}
