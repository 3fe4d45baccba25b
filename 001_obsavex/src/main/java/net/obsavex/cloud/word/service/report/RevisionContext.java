/*
 * Records simple revisions on HTML controls while a page is saved. addRsid stamps a control with a
 * revision that carries a fresh id, the user's nickname and the replaced text, may swap that text
 * for an HTML diff, and can pass a change log to a RevisionWriter. Author, timestamp and date text
 * are fixed on the first addRsid call and reused for every later one, so all changes made through
 * one context share a single time. The mapping decides which controls get diffs. The writer,
 * report and page id must all be present for logs to be saved.
 */
package net.obsavex.cloud.word.service.report;

import java.sql.Timestamp;
import java.util.Date;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.HtmlControlChangeLog;
import net.obsavex.cloud.html.HtmlRevision;
import net.obsavex.cloud.html.diff.HtmlHelper;
import net.obsavex.cloud.word.service.report.impl.revision.RevisionWriter;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;

import system.util.IdBuilder;

/**
 * 
 * 简单修订
 *
 */
public class RevisionContext extends PageSaveContext {
	private static final Logger logger = LoggerFactory.getLogger(RevisionContext.class);
	private RevisionWriter revisionWriter;
	private boolean enabled = true;
	private DocumentMapping mapping;
	private IdBuilder idBuilder;
	private Timestamp opTime;
	private String dateText;
	private String author;
	private String opType;
	private boolean initialized;

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	/**
	 * Uses the IdBuilder held by this context when one is set, otherwise the process-wide system
	 * id source.
	 */
	private long newId() {
		return this.idBuilder != null ? this.idBuilder.nextId() : IdBuilder.nextSystemId();
	}

	public DocumentMapping getMapping() {
		return mapping;
	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public RevisionWriter getRevisionWriter() {
		return revisionWriter;
	}

	public void setRevisionWriter(RevisionWriter revisionWriter) {
		this.revisionWriter = revisionWriter;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The body runs once per context because initialized is set first. If the context has no user,
	 * a default user with id "0" and user name "sys" is installed, giving addRsid a user for its
	 * nickname and id lookups. The author text is the time formatted as yyyy-MM-dd HH:mm, a space,
	 * the user's nickname and the suffix 修改; it is passed to the diff.
	 */
	private void initAuthorInfo() {
		if (!this.initialized) {
			this.initialized = true;
			SystemUser u = getSystemUser();
			if (u == null) {
				DefaultUser du = new DefaultUser();
				du.setId("0");
				du.setUserName("sys");
				du.setNickName("系统");
				u = du;
				setSystemUser(u);
			}
			this.opTime = new Timestamp(new Date().getTime());
			this.dateText = DateUtil.dateToString(opTime, "yyyy-MM-dd HH:mm");
			this.author = new StringBuilder().append(this.dateText).append(" ").append(u.getNickName()).append("修改")
					.toString();
		}
	}

	/**
	 * A null target is ignored. Otherwise the control's revision is reused or created, then
	 * overwritten with the new id, the author nickname, the date text, opType and the old value as
	 * deleted text, and a change log with the same id is built alongside it.
	 */
	public void addRsid(HtmlControl target, String old, String newValue) {
		if (target == null)
			return;
		// 生成ID
		long rsid = this.newId();
		HtmlControlChangeLog log = new HtmlControlChangeLog(rsid, old, newValue);
		// Must run before the getSystemUser calls below, because it installs a default user when
		// none is set.
		initAuthorInfo();

		// Captures the previous revision's deleted text before it is overwritten, so the diff base
		// is that earlier text rather than the latest old value. For example, after edits A to B
		// and then B to C, where the first call left A as the deleted text, the second diff
		// compares A with C.
		String oldDelText = null;
		HtmlRevision revision = target.getRevision();
		if (revision != null)
			oldDelText = revision.getDelText();
		if (revision == null)
			revision = new HtmlRevision();

		revision.setRsid(rsid);
		revision.setAuthor(getSystemUser().getNickName());
		revision.setDate(this.dateText);
		revision.setDiff(false);
		revision.setDelText(old);
		revision.setOpType(opType);

		IMapInfo info = mapping != null ? mapping.getMapping(target.getTag()) : null;
		// A diff is attempted only when all of these hold: the mapping entry is a MapItemType, the
		// new value contains '<', the control type is TextArea or Default, and a base text exists.
		// In every other case the deleted text stays the plain old value.
		if (info instanceof MapItemType) { // 暂不处理段落
			if (!StringUtils.isEmpty(newValue) && newValue.contains("<")) {
				MapItemType type = (MapItemType) info;
				if (type.getControlType() == ControlType.TextArea || type.getControlType() == ControlType.Default) {
					// 生成Diff对比
					if (!StringUtils.isEmpty(old) || !StringUtils.isEmpty(oldDelText)) {
						// Any Throwable from the diff is logged and swallowed, which leaves diff
						// false and delText as the old value, so a failed diff does not stop the
						// revision from being attached.
						try {
							String diffText = HtmlHelper.diff((!StringUtils.isEmpty(oldDelText) ? oldDelText : old),
									newValue, author);
							if (!StringUtils.isEmpty(diffText)) {
								revision.setDiff(true);
								revision.setDelText(diffText);
								log.setNewValue(diffText);
							}
						} catch (Throwable ex) {
							logger.error("生成Diff异常", ex);
						}
					}
				}
			}
		}

		target.setRevision(revision);
		String pageId = this.getPageId();
		// The change log is written only when a writer, a report and a non-empty page id are all
		// available; the revision is attached to the control either way.
		if (revisionWriter != null && this.getReport() != null && !StringUtils.isEmpty(pageId)) {
			// 创建日志数据
			String id = getReport().getId();
			log.setControlId(target.getControlId());
			log.setControlTag(target.getTag());
			if (target.getParentControl() != null)
				log.setParentControlId(target.getParentControl().getControlId());
			// Uses the time fixed by initAuthorInfo, not the moment of this call.
			log.setDate(this.opTime);
			log.setPageId(pageId);
			log.setReportId(id);
			log.setUserId(this.getSystemUser().getId());
			log.setUserName(this.getSystemUser().getNickName());
			revisionWriter.save(log);
		}
	}

}
