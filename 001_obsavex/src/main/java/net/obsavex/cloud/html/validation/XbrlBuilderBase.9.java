package net.obsavex.cloud.html.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.CheckLevel;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import system.lang.type.TypeContext;
import system.lang.type.TypeException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * XBRL数据项初步校验。
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
	XbrlInstance instance;

	DocumentMapping mapping; // template with mapping
	protected XmtTemplate _template;

	protected TaxonomySet _dts;

	/**
	 * <QName, Fact List>
	 */
	Map<QName, List<Fact>> factsByName;

	/**
	 * 全部数据项
	 */
	ControlCellGroup controlGroup = new ControlCellGroup();

	int counter;

	private boolean checkEmptyChar = false;// 判断空格
	private boolean checkRepeatChar = false;// 判断重复标点符号
	private boolean checkDbcOrSbc = false;// 判断全角和半角

	ServerContext serverContext;

	// 项目组
	Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

	HtmlProcessContext htmlContext;

	
	
	private final List<String> fullWidthItems = new ArrayList<String>();
	private final List<String> halfWidthItems = new ArrayList<String>();
	
	static final QName idName = IQName.get("http://www.obsavex.net", "id");
	
	private class SelectBinding {
		private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType) {
			this.select = select;
			this.fact = fact;
			this.itemType = itemType;
		}

		XmtSelect select;
		Fact fact;
		MapItemType itemType;
	}

	/**
	 * 存储select项的级联项数据
	 */
	private Map<String, Map<String, List<XmtOption>>> optionsBySelect = new HashMap<>();

	/**
	 * 存储select项的被级联项(子项联动级联控件)
	 */
	private Map<String, SelectBinding> pendingCascades = new HashMap<>();

	private Set<String> reportFileNames = null;

	private static class CellGroupContext extends CellGroup {
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValuesByName;

		Fact fact;
		String key;

		CellGroupContext(CellGroup cellGroup) {
			if (cellGroup != null) {
				this.setConceptName(cellGroup.getConceptName());
				this.setGroupType(cellGroup.getGroupType());
				this.setId(cellGroup.getId());
				this.setName(cellGroup.getName());
				this.setParentId(cellGroup.getParentId());
				this.setAction(cellGroup.getAction());
			} else {
				this.setId("");
			}
		}

		String getTupleName() {
			return "tuple".equals(this.getGroupType()) ? this.getConceptName() : "";
		}

		void putValue(CellValue cellValue) {
			valuesByName.put(cellValue.getName(), cellValue);
		}
	}

	/**
	 * 验证数据项值的合法性。 包括有效性验证，检查选项等。
	 * 
	 * @param control
	 * 
	 * @param item
	 * @param fact
	 * @param value
	 */
	protected void validateItem(HtmlControl control, MapItemType item, Fact fact, String value) {
		checkSelectValue(control, item, fact, value);
		checkUploadedFiles(item, fact, value);
		
		if (checkDbcOrSbc || checkEmptyChar || checkRepeatChar) {
		    this.checkTextCharacters(item, value);
		}
	}
	
	/**
     * 验证是否为全角或半角、是否有空格、是否有重复符号
     * 
     * @param itemType
     * @param text
     */
	private void checkTextCharacters(MapItemType itemType, String text) {
	    if (text == null) {
	        return;
	    }
	    boolean isRepeatExist = false;
        char repeatChar = 0;
        boolean isSpaceChar = false;
        boolean isHalfWidth = false;
        boolean isFullWidth = false;
        for(int i= 0; i< text.length(); i++){
            char ch = text.charAt(i);
            
            // 判断空格
            if(checkEmptyChar) {
                if (ch == 0x20) {
                    isSpaceChar = true;
                }
            }
            
            // 判断重复标点
            if (checkRepeatChar) {
                // Only a punctuation character followed directly by the same character counts,
                // e.g. "!!" in "a!!b"; the match regex accepts both Unicode punctuation and ASCII
                // punctuation.
                if (String.valueOf(ch).matches("[\\pP\\p{Punct}]")) {
                    int nextInt = (i == text.length()-1) ? -1 : i+1;
                    if (nextInt == -1) {
                        // A punctuation mark in the last position has no successor to compare
                        // with, so the loop ends here; since it is the last character, no other
                        // check is skipped.
                        break;
                    }
                    if (ch == text.charAt(nextInt)) {
                        isRepeatExist = true;
                        repeatChar = ch;
                    }
                }
            }
            
            // 判断全角半角
            if (checkDbcOrSbc) {
                // The full-width range covers the full-width forms of printable ASCII plus the
                // ideographic space; the half-width branch covers printable ASCII plus the
                // ordinary space, so a plain space counts as half-width.
                if ((ch >= 0xFF01 && ch <= 0xFF5E) || ch == 0x3000) {
                    isFullWidth = true;
                } else if ((ch >= 0x21 && ch <= 0x7E) || ch == 0x20) {
                    isHalfWidth = true;
                }
            }
        }
        
        // 存储重复/空格结果
        String msg = null;
        if (isRepeatExist) {
            msg = "不能出现连续的符号：" + repeatChar;
        }
        if (isSpaceChar) {
            if (msg == null) {
                msg = "不能出现空格.";
            } else {
                msg += "，并且不能出现空格.";
            }
        }
        if (msg != null) {
            XbrlMessage emsg = new XbrlMessage();
            emsg.setLevel(MsgLevel.Fatal);
            emsg.setMessage(msg);
            // Space and repeat findings are reported at once, per item, as one fatal message;
            // width findings are only collected here and judged across the whole text by
            // checkTextStyle.
            this.htmlContext.getValidateResult().addError(emsg, itemType.getName());
        }
        
        // 存储半角/全角结果
        if (isHalfWidth) {
            // An item with both widths is added to both lists, so a single mixed item alone is
            // enough for checkTextStyle to report.
            halfWidthItems.add(itemType.getName());
        }
        if (isFullWidth) {
            fullWidthItems.add(itemType.getName());
        }
	}
	
	
	/**
	 * 验证全文是否同时出现了全角和半角字符
	 */
	public void checkTextStyle() {
	    // Mixed widths are only an error when the whole text uses both; with either list empty
	    // there is nothing to report.
	    if (fullWidthItems.isEmpty() || halfWidthItems.isEmpty()) {
	        return;
	    }
	    
	    List<String> itemName = null;
	    
	    // 判断哪个少一点，错误提示在少的那部分
	    if (halfWidthItems.size() >= fullWidthItems.size()) {
	        itemName = fullWidthItems;
	    } else {
	        itemName = halfWidthItems;
	    }
	    
	    for (String key : itemName) {
	        XbrlMessage emsg = new XbrlMessage();
            emsg.setLevel(MsgLevel.Fatal);
            emsg.setMessage("全文不能同时出现全角和半角字符，请修改。");
            this.htmlContext.getValidateResult().addError(emsg, key);
	    }

	}
	
	public static void main(String[] args) {
	    char[] chars = "aaaa bb!！#".toCharArray();
	    boolean isRepeatExist = false;
	    char repeatChar = 0;
	    boolean isSpaceChar = false;
	    for(int i= 0; i< chars.length; i++){
            char ch = chars[i];
            
            // 判断空格
            if (ch == 0x20) {
                isSpaceChar = true;
            }
            
            // 判断重复标点
            if (String.valueOf(ch).matches("[\\pP\\p{Punct}]")) {
                int nextInt = (i == chars.length-1) ? -1 : i+1;
                if (nextInt == -1) {
                    break;
                }
                if (ch == chars[nextInt]) {
                    isRepeatExist = true;
                    repeatChar = ch;
                }
            }
            
            // 判断全角半角
            if ((ch >= 0xFF01 && ch <= 0xFF5E) || ch == 0x3000) {
                System.out.println("全角  " + ch);
            } else if ((ch >= 0x21 && ch <= 0x7E) || ch == 0x20) {
                System.out.println("半角  " + ch);
            }
        }
	    
	    if (isRepeatExist) {
            System.out.println("连续字符串" + repeatChar);
        }
	    if (isSpaceChar) {
            System.out.println("空格");
        }
    }
	
	

	/**
	 * 检查选择项
	 * 
	 * @param control
	 * @param type
	 * @param fact
	 * @param value
	 */
	private void checkSelectValue(HtmlControl control, MapItemType type, Fact fact, String value) {

		if (_template == null || type == null || StringUtils.isEmpty(value)) {
			return;
		}

		if (type.getCheckOption() == CheckLevel.Ignore) {
			return;
		}

		value = value.trim();

		if (StringUtils.isEmpty(value)) {
			return;
		}

		// 处理子项联动级联控件值改变情况，子项发生改变文档，则文档中其子项自控件发生变化；
		SelectBinding binding = this.pendingCascades.remove(type.getName());
		if (binding != null) {
			this.applyCascadeValues(binding.select, binding.fact, binding.itemType);
			return;
		}
		if (StringUtils.isEmpty(type.getSelectOptions()) || StringUtils.isEmpty(value)) {
			return;
		}

		// 验证合法选项。
		XmtSelect select = _template == null ? null : _template.getOptions().getSelectById(type.getSelectOptions());
		if (select == null) {
			return;
		}

		boolean pass = false;
		ControlType controlType = type.getControlType();

		for (XmtOption o : select.getOptions()) {

			// 如果是子项联动级联控件，则判断时排除其子项。
			if (!StringUtils.isEmpty(o.getParentValue())) {
				continue;
			}

			if (StringUtils.equals(o.getText(), value)) {
				// When the user typed the display text and the option's stored value differs, the
				// fact is rewritten to the stored value, so later checks and the cascade lookup
				// see the value rather than the text.
				if (!StringUtils.equals(o.getValue(), o.getText()) && !StringUtils.isEmpty(o.getValue())) {
					fact.setInnerText(o.getValue());
				}
				pass = true;
				break;
			} else if (StringUtils.equals(o.getText(), value) || StringUtils.equals(o.getValue(), value)) {
				pass = true;
				break;
			}
		}

		// 若是非法选项，则对于自定义多选框再验证是否是多选。
		if (!pass && controlType == ControlType.CustomCheckbox) {
			String separator = select.getOptionSeparator();
			if ((!StringUtils.isEmpty(separator) && StringUtils.contains(value, separator))
					|| (StringUtils.contains(value, "、") || StringUtils.contains(value, "|"))) {
				controlType = ControlType.MultipleCombobox;
			}
		}

		// 处理级联选项
		if (pass && !StringUtils.isEmpty(type.getCascadeControls())) {
			applyCascadeValues(select, fact, type);
		}

		// 再对多选框验证一次
		if (!pass && (controlType == ControlType.CustomMultiCheck || controlType == ControlType.MultipleCombobox)) {
			// Every part must match an option's text or value; one miss fails the whole value. An
			// empty part list, such as a value made only of separators, leaves pass true.
			String[] parts = StringUtils.split(value, "；;、|");
			for (String p : parts) {
				pass = false;
				for (XmtOption o : select.getOptions()) {
					if (StringUtils.equals(o.getText(), p) || StringUtils.equals(o.getValue(), p)) {
						pass = true;
						break;
					}
				}
				if (!pass) {
					break;
				}
			}
			if (!pass) {
				// Second attempt with only "、" and "|" as separators, so a semicolon inside an
				// option's text is not taken as a split point; it only runs when at least two
				// parts result.
				parts = StringUtils.split(value, "、|");
				if (parts.length > 1) {
					for (String p : parts) {
						pass = false;
						for (XmtOption o : select.getOptions()) {
							if (StringUtils.equals(o.getText(), p) || StringUtils.equals(o.getValue(), p)) {
								pass = true;
								break;
							}
						}
						if (!pass) {
							break;
						}
					}
				}
			}
		}
		// Tab-joined values are accepted for a custom checkbox when every tab-separated piece is
		// an option; this uses the declared control type, not the one reassigned above.
		if (!pass && value.contains("\t") && type.getControlType() == ControlType.CustomCheckbox) {
			String[] vals = StringUtils.split(value, '\t');
			boolean allOpt = true;
			for (String v : vals) {
				boolean inOpt = false;
				for (XmtOption o : select.getOptions()) {
					if (StringUtils.equals(o.getText(), v) || StringUtils.equals(o.getValue(), v)) {
						inOpt = true;
						break;
					}
				}
				if (!inOpt) {
					allOpt = false;
					break;
				}
			}
			// 全是选项，算正确的情况
			if (allOpt) {
				pass = true;
			}
		}
		// 对于组合选项，勾选了才行。
		if (!pass && select.isCombined() && control != null) {
			// For a combined select, the value is accepted only if the HTML control marks it as a
			// valid option; control is null when called from checkMappedItems, so this fallback
			// never applies there.
			pass = "true".equals(control.getAttribute("validOption"));
		}

		// 未通过，则报告错误
		if (!pass) {
			String sn = type.toString();
			MsgLevel level = MsgLevel.Warning;
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(sn).append("”【").append(value).append("】不符合该项填列要求，");
			// Any check level other than Error or Warning leaves the sentence unfinished and the
			// level at Warning.
			if (type.getCheckOption() == CheckLevel.Error) {
				sb.append("错误。");
				level = MsgLevel.Error;
			} else if (type.getCheckOption() == CheckLevel.Warning) {
				sb.append("可能错误。");
				level = MsgLevel.Warning;
			}

			String msg = sb.toString();

			XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
			emsg.setTargetFact(fact);
			sendMessage(emsg);
		}
	}

	/**
	 * Builds, on first use per select id, an index from parent value to child options and caches
	 * it for later calls; returns null when the parent value has no children.
	 */
	private List<XmtOption> getOptionsByParent(XmtSelect select, String parentValue) {
		Map<String, List<XmtOption>> optionsByParent = this.optionsBySelect.get(select.getId());
		if (optionsByParent == null) {
			optionsByParent = new HashMap<>();
			this.optionsBySelect.put(select.getId(), optionsByParent);

			for (XmtOption option : select.getOptions()) {
				String parent = option.getParentValue();
				if (StringUtils.isEmpty(parent)) {
					continue;
				}
				List<XmtOption> options = optionsByParent.get(parent);
				if (options == null) {
					options = new ArrayList<>();
					optionsByParent.put(parent, options);
				}
				options.add(option);
			}
		}

		return optionsByParent.get(parentValue);

	}

	private void applyCascadeValues(XmtSelect select, Fact fact, MapItemType itemType) {
		// Cascade controls are mapping keys joined by '|'; only keys that map to a MapItem with a
		// known concept are followed.
		String[] cas = StringUtils.split(itemType.getCascadeControls(), '|');
		for (String key : cas) {
			IMapInfo mi = this.mapping.tryGetMapping(key);
			if (mi == null || !(mi instanceof MapItem)) {
				continue;
			}
			MapItem cmi = (MapItem) mi;

			XbrlConcept concept = this.getTaxonomySet().getConcept(cmi.getConcept());
			if (concept == null) {
				continue;
			}
			// Child facts are looked up only under the same parent element as the parent fact, so
			// each tuple instance is cascaded on its own.
			XdmElement[] factArray = fact.getParent().getElements(concept.getQName());
			if (factArray == null || factArray.length == 0) {
				// 联动项尚未出现，待其校验时再处理
				pendingCascades.put(key, new SelectBinding(select, fact, itemType));
				continue;
			}
			for (XdmElement element : factArray) {
				Fact linkFact = (Fact) element;
				String cv = linkFact.getInnerText().trim();
				if (StringUtils.isEmpty(cv)) {
					continue;
				}
				// The parent fact's current inner text is used, which is the option value if it
				// was rewritten by checkSelectValue.
				List<XmtOption> options = getOptionsByParent(select, fact.getInnerText());
				if (options == null || options.size() == 0) {
					continue;
				}
				boolean found = false;
				for (XmtOption o : options) {
					if (StringUtils.equals(o.getText(), cv)) {
						if (!StringUtils.equals(o.getValue(), o.getText()) && !StringUtils.isEmpty(o.getValue())) {
							linkFact.setInnerText(o.getValue());
						}
						found = true;
						break;
					} else if (StringUtils.equals(o.getValue(), cv)) {
						found = true;
						break;
					}
				}
				if (!found) {
					String sn = cmi.toString();
					MsgLevel level = MsgLevel.Warning;
					StringBuilder sb = new StringBuilder();
					sb.append("“").append(sn).append("”【").append(cv).append("】不符合该项填列要求，");
					if (itemType.getCheckOption() == CheckLevel.Error) {
						sb.append("错误。");
						level = MsgLevel.Error;
					} else if (itemType.getCheckOption() == CheckLevel.Warning) {
						sb.append("可能错误。");
						level = MsgLevel.Warning;
					}

					String msg = sb.toString();
					XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
					emsg.setTargetFact(linkFact);
					sendMessage(emsg);

				}
			}
		}
	}

	void noop() {

	}

	/**
	 * 处理已上传文件报表验证
	 * 
	 * @param type
	 * @param fact
	 * @param value
	 */
	private void checkUploadedFiles(MapItemType type, Fact fact, String value) {
		if (type == null || StringUtils.isEmpty(value) || type.getControlType() != ControlType.File) {
			return;
		}
		value = value.trim();
		if (StringUtils.isEmpty(value)) {
			return;
		}

		// 获取已上传文件列表。
		if (this.reportFileNames == null) {
			// The uploaded-file list is read once from the formula parameters and cached for the
			// rest of the run; if reading it fails, the set stays empty and every named file is
			// reported as not uploaded.
			this.reportFileNames = new HashSet<>();

			QName qn = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
			ItemSequence files = (ItemSequence) this.htmlContext.getFormulaParams().get(qn);
			try {
				if (files != null) {
					long cnt = files.countItems();
					// A sequence with one item is used whole; with several, its string form is
					// taken as a bracketed, comma-separated list, so a file name containing a
					// comma would be split.
					if (cnt == 1) {
						this.reportFileNames.add(org.apache.commons.lang.StringUtils.trim(files.toString()));
					} else if (cnt > 1) {
						String listStr = files.toString();
						if (listStr.charAt(0) == '[' && listStr.charAt(listStr.length() - 1) == ']') {
							listStr = listStr.substring(1, listStr.length() - 1);
						}
						for (String text : StringUtils.split(listStr, ',')) {
							this.reportFileNames.add(org.apache.commons.lang.StringUtils.trim(text));
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// 选择值可能是多个文件，用；分割。
		String[] fileNames;
		// The value is only split on semicolons when it holds at least two dots, meaning more than
		// one file name with an extension; a single name is kept whole even if it contains a
		// semicolon.
		if (value.indexOf('.') < value.lastIndexOf('.')) {
			fileNames = StringUtils.split(value, "；;");
		} else {
			fileNames = new String[] { value };
		}

		// 逐个检查是否在上传列表内。
		for (String name : fileNames) {
			name = org.apache.commons.lang.StringUtils.trim(name);
			if (StringUtils.isEmpty(name)) {
				continue;
			}
			if (!this.reportFileNames.contains(name)) {
				String sn = type.toString();
				MsgLevel level = MsgLevel.Warning;
				StringBuilder sb = new StringBuilder();
				sb.append("“").append(sn).append("”【").append(name).append("】文件未上传，");
				sb.append("错误。");
				level = MsgLevel.Error;

				String msg = sb.toString();
				XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
				emsg.setTargetFact(fact);
				sendMessage(emsg);
			}
		}
	}

	/**
	 * 对已经填写数据项的控件验证选择值和表达式。
	 * 
	 * @param mapInfos
	 */
	private void checkMappedItems(List<IMapInfo> mapInfos) {
		// 是否有选择项。
		boolean hasOption = false;
		// 是否有验证表达式。
		boolean hasFormula = false;
		// 是否要检查上传文件。
		boolean hasUploadedFile = false;

		Map<QName, List<Fact>> factMap = getAllFacts();
		for (IMapInfo info : mapInfos) {
			// Groups are walked recursively; only Item entries are checked themselves.
			if (info.getMapType() != MapType.Item) {
				List<IMapInfo> children = info.getChildren();
				if (children != null) {
					checkMappedItems(children);
				}
				continue;
			}

			MapItemType type = (MapItemType) info;

			// 是否有选择项。
			hasOption = false;
			if (!StringUtils.isEmpty(type.getSelectOptions())) {
				hasOption = true;
			}

			// 是否有验证表达式。
			hasFormula = false;
			if (type.hasSimpleRules()) {
				hasFormula = true;
			}

			// 是否要检查上传文件。
			hasUploadedFile = false;
			if (type.getControlType() == ControlType.File) {
				hasUploadedFile = true;
			}

			// Only items with options, simple rules or a file control are looked up, to avoid
			// fetching facts for everything else.
			if (!(hasOption || hasFormula || hasUploadedFile)) {
				continue;
			}
			XbrlConcept concept = getTaxonomySet().getConcept(type.getConcept());
			if (concept == null) {
				continue;
			}
			List<Fact> cells = factMap.get(concept.getQName());
			if (cells == null) {
				continue;
			}
			for (Fact cell : cells) {
				if (hasOption) {
					// No HTML control is available here, so the combined-select fallback cannot
					// accept a value in this pass.
					checkSelectValue(null, type, cell, cell.getInnerText());
				}

				if (hasFormula) {
					this.getRuleExecutor().check(type, cell, null);
				}

				if (hasUploadedFile) {
					this.checkUploadedFiles(type, cell, cell.getInnerText());
				}
			}
		}
	}

	/**
	 * 自定义类型校验
	 */
	protected void checkCustomType() {

		// Custom type checking is skipped completely when the type service, mapping or taxonomy
		// set is missing.
		if (htmlContext == null || htmlContext.getTypeInfoService() == null || mapping == null || _dts == null) {
			return;
		}
		// 创建类型校验器
		TypeContext context = htmlContext.getTypeInfoService().createTypeContext();

		Collection<IMapInfo> collInfo = mapping.getAllMapping().values();

		for (IMapInfo info : collInfo) {
			if (info instanceof MapConcept) {
				MapConcept item = (MapConcept) info;

				String typeName = item.getCustomType();
				if (StringUtils.isEmpty(typeName)) {
					// 不是自定义类型
					continue;
				}
				String conceptid = info.getConcept();
				XbrlConcept concept = this.getTaxonomySet().getConcept(conceptid);
				if (concept == null) {
					continue;
				}
				List<Fact> factList = factsByName.get(concept.getQName());
				// factsByName must already be filled before this runs; a concept with no facts is
				// skipped.
				if ((factList == null) || (factList.size() <= 0)) {
					continue;
				}
				for (Fact fact : factList) {
					String value = fact.getInnerText();

					try {

						// A TypeException turns into an error on that fact; any other failure is
						// only logged, so one bad value does not stop the check of the remaining
						// facts.
						context.parseValue(value, typeName);
					} catch (TypeException e) {
						// 添加错误信息
						String name = getLabel(fact);
						StringBuilder sb = new StringBuilder();
						sb.append("“").append(name).append("”的内容错误：“").append(value).append("”，");
						sb.append(e.getMessage());

						XbrlMessage emsg = new XbrlMessage("XBRL", sb.toString(), MsgLevel.Error, fact);
						this.sendMessage(emsg);
						continue;
					} catch (Throwable ex) {
						logger.error("checkCustomType:" + value + " as " + typeName, ex);
					}
				}
			}
		}
	}

}
