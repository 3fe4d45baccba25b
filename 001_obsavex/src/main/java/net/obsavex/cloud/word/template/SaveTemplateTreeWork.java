/*
 * A Hibernate Work that stores a template's tree nodes and tags in two tables, using batched
 * inserts under manual commits. The nodes are committed first and the tags in a second commit, so
 * a failure while writing tags rolls back only the tags. Every row carries the templateId given to
 * the constructor.
 */
package net.obsavex.cloud.word.template;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrTemplateTag;
import net.obsavex.cloud.word.model.report.CrTemplateTree;

import org.hibernate.jdbc.Work;

public class SaveTemplateTreeWork implements Work {

	private List<CrTemplateTree> nodes;
	private List<CrTemplateTag> tags;
	private String templateId;

	public SaveTemplateTreeWork(List<CrTemplateTree> nodes,
			List<CrTemplateTag> tags, String templateId) {
		this.nodes = nodes;
		this.tags = tags;
		this.templateId = templateId;
	}

	@Override
	public void execute(Connection conn) throws SQLException {
		String sql;

		// 树形结构
		sql = "INSERT INTO CR_TEMPLATE_TREE (ID, TEMPLATE_ID, PARENT_ID, CONCEPT_NAME, "
				+ "CONCEPT_CODE, TEXT, PAGE_ID, OUTLINE_ID, TAG, TYPE, ENTRY_ID, "
				+ "INDEX_ID, DTS_ID, PATH) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Needed for the commit and rollback calls below to take effect; auto-commit is left off
		// when execute returns.
		conn.setAutoCommit(false);
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < nodes.size(); i++) {
				CrTemplateTree template = nodes.get(i);
				stmt.setInt(1, template.getId());
				stmt.setString(2, this.templateId);
				// A node without a parent is stored with PARENT_ID 0.
				stmt.setInt(3,
						template.getParentId() == null ? 0 : template
								.getParentId().intValue());
				stmt.setString(4, template.getConceptName());
				stmt.setString(5, template.getConceptCode());
				stmt.setString(6, template.getText());
				stmt.setString(7, template.getPageId());
				stmt.setString(8, template.getOutlineId());
				stmt.setString(9, template.getTag());
				stmt.setString(10, template.getType());
				stmt.setString(11, template.getEntryId());
				stmt.setString(12, template.getIndexId());
				stmt.setString(13, template.getDtsId());
				stmt.setString(14, template.getPath());
				stmt.addBatch();
				// The first flush comes at i = 1000 and sends rows 0 to 1000, which is 1001 rows;
				// each later flush sends 1000. Whatever remains is sent after the loop.
				if (i % 1000 == 0 && i > 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
			stmt.clearBatch();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			// Rolls back this batch and rethrows, so the tags are never attempted.
			conn.rollback();
			throw e;
		}

		// 标签
		List<String> list = new ArrayList<String>();
		sql = "INSERT INTO CR_TEMPLATE_TAG (TAG, TEMPLATE_ID, PAGE_ID, TAG_TYPE, PARENT_TAG, "
				+ "OUTLINE_ID, OUTLINE_TEXT, TAG_ORDER, CONCEPT_NAME, CONCEPT_CODE) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < tags.size(); i++) {
				CrTemplateTag tag = tags.get(i);
				// Only the first occurrence of each tag is kept; later duplicates are skipped
				// entirely.
				if (list.contains(tag.getTag()))
					continue;
				list.add(tag.getTag());
				stmt.setString(1, tag.getTag());
				stmt.setString(2, this.templateId);
				stmt.setString(3, tag.getPageId());
				stmt.setString(4, tag.getTagType());
				stmt.setString(5, tag.getParentTag());
				stmt.setString(6, tag.getOutlineId());
				stmt.setString(7, tag.getOutlineText());
				// TAG_ORDER is the position in the input list, counting skipped duplicates, so
				// tags X, X, Y get orders 0 and 2.
				stmt.setInt(8, i);
				stmt.setString(9, tag.getConceptName());
				stmt.setString(10, tag.getConceptCode());
				stmt.addBatch();
				// i counts skipped duplicates too, so a flush point can fall on an index with no
				// new row.
				if (i % 1000 == 0 && i > 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
			stmt.clearBatch();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			conn.rollback();
			throw e;
		}
	}
}
