/*
 * Loads the directory-tree nodes of one template, ordered by id, and can link them into a tree.
 * getTemplateTreeList queries the nodes and, when asked for a tree, hands the flat list to
 * coverToTree. coverToTree groups nodes by parentId, gives each node the group keyed by its own id
 * as its children, and returns the top-level group.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obsavex.cloud.word.model.report.CrTemplateTree;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrTemplateTreeService;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 
 * <li>说明：模板目录树实现
 */
@Service
public class CrTemplateTreeServiceImpl extends BaseServiceImpl<CrTemplateTree>
		implements CrTemplateTreeService {

	@SuppressWarnings("unchecked")
	@Override
	public List<CrTemplateTree> getTemplateTreeList(String templateId, boolean isTree) {
		// Ordering by id makes the first element the node whose parentId coverToTree treats as the
		// top level.
		String hql = "from CrTemplateTree where templateId = :templateId order by id";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("templateId", templateId);

		List<CrTemplateTree> list = this.find(hql, parssMap);
		// A query with no rows gives an immutable empty list rather than null, and coverToTree is
		// not called.
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		if (isTree) {
			return this.coverToTree(list);
		}
		return list;
	}

	@Override
	public List<CrTemplateTree> getTemplateTreeList(String templateId) {
		return this.getTemplateTreeList(templateId, false);
	}

	@Override
	public List<CrTemplateTree> coverToTree(List<CrTemplateTree> list) {
		if (list != null) {
			List<CrTemplateTree> resultList = new ArrayList<>();
			
			//目录树最顶层节点的parentId
			int min = !list.isEmpty() && list.get(0) != null && list.get(0).getParentId() != 0
					? list.get(0).getParentId() : 0;
			//各节点分组，父节点->List<子节点>
			Map<Integer, List<CrTemplateTree>> nodes = list.stream()
					.collect(Collectors.groupingBy(CrTemplateTree::getParentId));

			// Every group is visited so that each node gets its children set, including nodes
			// below the top level; only the group keyed by min is added to the result.
			nodes.forEach((key, value) -> {
				// min值父节点，就是数列中的跟节点
				if (min == key) {
					resultList.addAll(value);
				}
				value.forEach(d -> {
					List<CrTemplateTree> childs = nodes.get(d.getId());
					if (childs != null) {
						d.setParent(true);
					}
					d.setChildren(childs);
				});
			});
			return resultList;
		}
		// A null input gives null, while an empty input gives an empty list.
		return null;
	}

}
