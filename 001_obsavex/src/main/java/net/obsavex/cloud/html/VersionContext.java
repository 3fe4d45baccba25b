/*
 * Holds the control maps used to match controls of the version being edited to the latest version,
 * plus the groups of controls that must stay linked. mapControls is the entry point: it finds the
 * counterpart of a source control, records it for the new control, and links both into a shared
 * registry when either one is mapped. Every map is the caller's own reference, stored by
 * assignment and changed in place here.
 */
package net.obsavex.cloud.html;

import java.util.Map;

import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;

public class VersionContext {
	/**
	 * 旧版本控件到最新版本控件的引用。
	 */
	final Map<HtmlControl, HtmlControl> oldRefs;

	/**
	 * 正在编制版本的新控件映射到对应的控件，该控件是新修订控件的原版本控件(位于最新版本中)。
	 */
	final Map<HtmlControl, HtmlControl> newRefs;

	/**
	 * 当前版本中的控件映射到最新版本中的控件。
	 */
	final Map<HtmlControl, HtmlControl> currRefs;



	/**
	 * 表格映射集合。
	 */
	final Map<HtmlControl, HtmlControlRegistry> collections;

	/**
	 * 是否存在控件引用。
	 */
	final boolean hasRefs;

	final DocumentMapping mapping;


	/**
	 * 标题项引用。
	 */
	final Map<String, IMapInfo> captionRefs;

	/**
	 * 获取映射关系。
	 * 
	 * @return
	 */
	DocumentMapping getMapping() {
		return mapping;
	}

	/**
	 * 构造函数。
	 * 
	 * @param oldRef
	 *            旧版本控件到最新版本控件的引用。
	 * @param newRef
	 *            正在编制版本的新控件映射到对应的控件，该控件是新修订控件的原版本控件(位于最新版本中)。
	 * @param currRef
	 *            当前版本中的控件映射到最新版本中的控件。
	 * @param coll
	 */
	VersionContext(DocumentMapping mapping, Map<HtmlControl, HtmlControl> oldRef, Map<HtmlControl, HtmlControl> newRef,
			Map<HtmlControl, HtmlControl> currRef, Map<HtmlControl, HtmlControlRegistry> coll) {
		this.mapping = mapping;
		oldRefs = oldRef;
		newRefs = newRef;
		currRefs = currRef;
		collections = coll;
		captionRefs = mapping.getCaptionItemRefs();
		// Computed once at construction, so entries added to the maps later do not turn mapping
		// on.
		hasRefs = !captionRefs.isEmpty() || !oldRef.isEmpty() || !newRef.isEmpty() || !newRef.isEmpty()
				|| !currRef.isEmpty() || !coll.isEmpty();
	}

	/**
	 * 是否当前控件是XBRL上下文控件。
	 */
	boolean isMapped(HtmlControl control, String tag) {
		// 检测上下文表格的控件共享单元格合并关系。
		if (collections.containsKey(control)) {
			return true;
		}

		// 检测标题项。
		if (captionRefs.containsKey(tag)) {
			return true;
		}

		return false;
	}

	/**
	 * 合并两个控件集合。<br/>
	 * 集合基于控件的映射关系。
	 * 
	 * @param first
	 * @param second
	 */
	void link(HtmlControl first, HtmlControl second) {
		// Reuses first's registry, else second's, else a new one. If both already had registries,
		// second is re-pointed to first's.
		HtmlControlRegistry reg1 = collections.get(first);
		if (reg1 == null)
			reg1 = collections.get(second);
		if (reg1 == null)
			reg1 = new HtmlControlRegistry();
		reg1.addControl(first);
		reg1.addControl(second);

		// 修订表格中新增修订区域和被修订区域关联在一起，以免其中一个被合并而丢弃合并关系。
		collections.put(first, reg1);
		collections.put(second, reg1);
	}

	/**
	 * 查找控件映射。<br>
	 * 基于新制订控件、标签控件和旧版本控件查找当前版本相同控件。
	 * 
	 * @param newControl
	 * @return
	 */
	HtmlControl findCounterpart(HtmlControl newControl) {
		// Lookup order is newRefs, then currRefs, then oldRefs; the first hit wins.
		HtmlControl found = newRefs.get(newControl);
		if (found != null)
			return found; // 发现基于新建控件映射关系，找到该控件的最新控件引用。

		found = currRefs.get(newControl);
		if (found != null) {
			return found;
		}

		found = oldRefs.get(newControl);
		if (found != null) {
			return found;
		}

		return null;
	}

	/**
	 * 基于控件引用建立控件映射。
	 * 
	 * @param newSrcId
	 *            新版本的控件的原版本（正位于最新版本中的控件）.
	 * @param newControl
	 *            新版本控件。
	 */
	void mapControls(HtmlControl newSrcId, HtmlControl newControl) {
		// Nothing is recorded when the context was built with no references.
		if (!hasRefs)
			return;

		// 用最新版本的控件标识查找控件映射。
		HtmlControl currControl = findCounterpart(newSrcId);
		if (currControl != null) {
			HtmlControl mapped = findCounterpart(newControl); // 新控件尚未映射时才建立映射。
			if (mapped == null) {
				currRefs.put(newControl, currControl);
			}
		}

		// Linking runs even when no counterpart was found, as long as either control is in a
		// registry or has a caption tag.
		if (isMapped(newSrcId, newSrcId.getTag()) || isMapped(newControl, newControl.getTag())) {
			link(newSrcId, newControl);
		}
	}
}
