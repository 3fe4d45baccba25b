/*
 * Merges one user's edit of a report page into the stored value document. save loads the template
 * mapping and page map, then decrypts three JSON documents: the client's previous state (old), the
 * edited state (new) and the stored value file. diffChildren walks the mapping tree, compares old
 * and new controls and fills changeDocument with JsonControls tagged I, D, U, S or PK.
 * mergeChildren then walks the same tree and applies that change document to valueDocument,
 * assigning ids and recording revisions and change logs. Afterwards row and column references are
 * rewritten, the file is encrypted and written back, and the logs go to a RevisionWriter. The
 * documents, control maps, controlGroups, versionContext, idCounter, textBuffer and changeLogs are
 * instance fields filled during save and never cleared, so each save relies on this shared state.
 */
package net.obsavex.cloud.html;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.diff.HtmlHelper;
import net.obsavex.cloud.html.diff.TextDiff;
import net.obsavex.cloud.word.model.report.DataDict;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.PageSaveContext;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.cloud.word.service.report.impl.revision.RevisionWriter;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.NumberUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IInfoFilter;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapPlaceholder;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;

import system.io.Path;
import system.lang.MutableInteger;
import system.util.IdBuilder;

/**
 * JSON文档处理器：根据前端生成的 Diff Json 文档合并到值文档中
 */
public class JsonDocumentProcessor {
    
    private static final Logger logger = LoggerFactory.getLogger(JsonDocumentProcessor.class);
    private final WordService wordService;
    private final PageSaveContext saveContext;
    private HtmlReportProcessor reportProcessor;
    private DocumentMapping mapping;
    private PageMaps pageMaps;
    /**
     * Created from the report in the constructor and used to decrypt the three input documents;
     * save builds a second token from the report to encrypt the output.
     */
    private PasswdToken passwdToken;
    /**
     * Key set of a LinkedHashMap built in save, so a top section reached from several page ids
     * appears once, in page-map order.
     */
    private Set<IMapInfo> topSections; // 当前页需要处理的章节
    private MapPage mapPage;

    /**
     * Parsed from saveContext.getOldData(); diffChildren compares it against newDocument, and
     * mergeChildren re-matches controls that still point into it.
     */
    private JsonDocument oldDocument; //接收前台传值的json格式
    private JsonDocument newDocument; //用户已修改的报告文档
    /**
     * Starts as an empty array and receives every diff control produced by diffChildren;
     * mergeChildren reads it as its target tree.
     */
    private JsonDocument changeDocument; // 需要同步的更改集合

    /**
     * Loaded from <dataPath>/<pageKey>.json and written back to the same path; it is the only
     * document mergeChildren changes.
     */
    private ValueDocument valueDocument; // 服务器文件中的值Json

    /**
     * Scratch buffer passed to every isEqual comparison; a single instance is reused throughout
     * the recursion.
     */
    private StringBuilder textBuffer = new StringBuilder();

    /**
     * Set to valueDocument.getMaxId() just before merging and incremented for each new id. For
     * example, with a maximum id of 120 the first control given an id gets "121", its first child
     * "122", and so on.
     */
    private MutableInteger idCounter = new MutableInteger();//ValueControl的外部ID 从1开始
    /**
     * Holds one entry per recorded insertion, deletion or text change. save stamps each entry with
     * time, page, report and user before handing it to the RevisionWriter.
     */
    private List<HtmlControlChangeLog> changeLogs = new ArrayList<>();

    /**
     * Formatted as "yyyy-MM-dd HH:mm" from the single timestamp taken in save, so every revision
     * of one save carries the same date text.
     */
    private String dateText;
    /**
     * Built as "<date> <nickname>修改" and passed as the label to HtmlHelper.diff for rich-text
     * revisions.
     */
    private String revisionLabel;
    private SystemUser user;
    private Timestamp timestamp;

    /**
     * Map each control carrying a colRef or rowRef to the caption control it resolves to, with one
     * map per document; all three are handed to VersionContext.
     */
    private Map<HtmlControl, HtmlControl> oldControlMap = new HashMap<>();
    private Map<HtmlControl, HtmlControl> newControlMap = new HashMap<>();
    private Map<HtmlControl, HtmlControl> valueControlMap = new HashMap<>();
    /**
     * Keys are every caption control that some reference points at, plus controls paired by
     * trackPair. The value stays null until trackPair puts a registry shared by an old/new pair.
     * Membership alone, via containsKey, marks a control as tracked.
     */
    private Map<HtmlControl, HtmlControlRegistry> controlGroups = new HashMap<>();
    /**
     * Built in save from the mapping, the three reference maps and controlGroups; its hasRefs flag
     * sets diffMode, and mergeChildren records new-to-reference pairs in it with mapControls.
     */
    private VersionContext versionContext;

    /**
     * When false, appendStaticControl, trackPair and trackIfNeeded do nothing, so no S
     * placeholders are emitted and no pairs are registered.
     */
    private boolean diffMode;

    public JsonDocumentProcessor(PageSaveContext ctx, WordService service) {
        this.saveContext = ctx;
        this.wordService = service;
        // The report processor is fetched once here and used by save to load the mapping and page
        // map files.
        this.reportProcessor = service.getServer().getHtmlReportProcessor();
        this.passwdToken = ctx.getReport().createPasswdToken();
    }

    public SystemUser getUser() {
        return user;
    }

    public void setUser(SystemUser user) {
        this.user = user;
    }

    /**
     * 查找 {@link ITuple} 主键
     * 
     * @return 如果没有主键则返回 null
     */
    private IMapInfo findKeyChild(IMapInfo info) {
        // ITuple 中寻找主键（特别情况）
        if (info instanceof ITuple) {
            // A tuple's declared primary concept wins when one of its children carries that
            // concept. Otherwise the first MapItemType child in mapping order serves as key, so a
            // primary concept that no child carries falls through to that rule. The result is null
            // only when no child is an item.
            ITuple tuple = (ITuple) info;
            if (!StringUtils.isEmpty(tuple.getPrimaryConcept())) {
                String name = tuple.getPrimaryConcept();
                if (info.getChildren() != null) {
                    for (IMapInfo child : (List<IMapInfo>) (List) info.getChildren()) {
                        if (name.equals(child.getConcept()))
                            return child;
                    }
                }
            }
        }

        // 排序子为主键
        if (info.getChildren() != null) {
            for (IMapInfo child : (List<IMapInfo>) (List) info.getChildren()) {
                if (child instanceof MapItemType)
                    return (MapItemType) child;
            }
        }
        return null;
    }

    /**
     * 判断指定节点是否可重复
     */
    private boolean isRepeating(final IMapInfo info) {
        // The result chooses between pairwise-by-index handling and multi-record matching in both
        // diffChildren and mergeChildren. Dynamic tuples, repeatable or RepeatableBookmark
        // sections, items that have a caption reference or a row/column group key, and every
        // placeholder count as repeating. Anything else, including a plain item, does not.
        if (info instanceof MapTuple) { // 表格
            // 属性 type="tuple" 控制是否静态或动态表
            return !((MapTuple) info).isStatic();
        } else if (info instanceof MapSection) { // 章节
            MapSection section = (MapSection) info; // 可重复章节
            if (section.isRepeatable()) {
                return true;
            }

            // 书签重复章节（特别情况）
            if (section.hasKeyAction(KeyActionType.RepeatableBookmark)) {
                return true;
            }

        } else if (info instanceof MapItemType) { // 项目
            MapItemType type = (MapItemType) info;

            // 可重复或包含行列组项目
            if (StringUtils.isEmpty(type.getKeyCode(KeyActionType.CaptionItemRef))
                    && StringUtils.isEmpty(type.getColGroupKey()) && StringUtils.isEmpty(type.getRowGroupKey())) {
                return false;
            }
            return true;
        } else if (info instanceof MapPlaceholder) { // 变量、表格、数据块
            return true;
        }

        return false;
    }

    /**
     * 绑定 <code>JsonControl</code> 的引用，以便合并时新旧控件能够找到对应的引用控件
     * 
     * @param document 当前引用文档
     * @param list 控件引用查找列表
     * @param map 控件引用映射列表
     */
    private void bindReferences(ValueDocument document, List<HtmlControl> list, Map<HtmlControl, HtmlControl> map) {
        // Walks the control tree depth first. A control with a colRef or rowRef is resolved to a
        // caption control in the same document, first by the mapping's CaptionItemRef key code
        // plus the ref id, then by the ref id alone. The pair is recorded in map, and the caption
        // becomes a key of controlGroups with no registry. An unresolved ref is only logged.
        if (list == null) return;
        for (HtmlControl control : list) {
            // 按列项目
            String colRef = control.getColRef();
            if (!StringUtils.isEmpty(colRef)) {
                boolean found = false;
                // this.mapping must already be loaded; save loads it before the first call.
                MapInfo info = this.mapping.getInfo(control.getTag());
                if (info != null) {
                    String key = info.getKeyCode(KeyActionType.CaptionItemRef);
                    if (!StringUtils.isEmpty(key)) {
                        HtmlControl ctrl = document.getContentControl(key, colRef);
                        if (ctrl != null) {
                            map.put(control, ctrl);
                            // Registering the caption here is what later makes isTracked,
                            // isTrackedPair and trackIfNeeded treat it as tracked.
                            controlGroups.put(ctrl, null);
                            found = true;
                        }
                    }
                }

                if (!found) {
                    HtmlControl ctrl = document.getContentControl((String) null, colRef);
                    if (ctrl != null) {
                        map.put(control, ctrl);
                        controlGroups.put(ctrl, null);
                    } else {
                        logger.error(control.getId() + " @colRef=" + colRef + " not found.");
                    }
                }
            }

            // 按行项目
            String rowRef = control.getRowRef();
            // When a control has both refs, the row caption is still registered in controlGroups
            // even though putIfAbsent leaves the column caption in map.
            if (!StringUtils.isEmpty(rowRef)) {
                boolean found = false;
                MapInfo info = this.mapping.getInfo(control.getTag());
                if (info != null) {
                    String key = info.getKeyCode(KeyActionType.CaptionItemRef);
                    if (!StringUtils.isEmpty(key)) {
                        HtmlControl ctrl = document.getContentControl(key, rowRef);
                        if (ctrl != null) {
                            map.putIfAbsent(control, ctrl); // a column target bound above is kept
                            controlGroups.put(ctrl, null);
                            found = true;
                        }
                    }
                }

                if (!found) {
                    HtmlControl ctrl = document.getContentControl((String) null, rowRef);
                    if (ctrl != null) {
                        map.putIfAbsent(control, ctrl); // a column target bound above is kept
                        controlGroups.put(ctrl, null);
                    } else {
                        logger.error(control.getId() + " @rowRef=" + rowRef + " not found.");
                    }
                }
            }

            // 递归处理
            if (control.getChildren() != null) {
                bindReferences(document, control.getChildren(), map);
            }
        }
    }

    private boolean isTracked(HtmlControl ctrl, IMapInfo info) {
        // A control counts as tracked when bindReferences registered it as a referenced caption,
        // or when its own mapping node is a caption, that is, its name equals its CaptionItemRef
        // key code. Tracked controls get S placeholders even when unchanged, so the merge can keep
        // their positions.
        return controlGroups.containsKey(ctrl) || (info.getName().equals(info.getKeyCode(KeyActionType.CaptionItemRef))); // 标题
    }

    /**
     * 查找具名信息
     * 
     * @param info 映射对象
     * @return 返回具有命名的信息项集合
     */
    private List<IMapInfo> findNamedInfos(IMapInfo info) {
        // Returns the typed infos below info, as getAllTypedInfo yields them, that are captions by
        // the same name-equals-key-code rule. A node that is not a MapInfo yields an empty list,
        // so no nested placeholders are produced for it.
        if (info instanceof MapInfo) {
            return ((MapInfo) info).getAllTypedInfo(new IInfoFilter() {
                public boolean filter(IMapInfo ii) {
                    return ii.getName().equals(ii.getKeyCode(KeyActionType.CaptionItemRef)); // 标题
                }
            });
        }
        return Collections.emptyList();
    }

    private boolean isTrackedPair(HtmlControl oldCtrl, HtmlControl newCtrl, IMapInfo info) {
        // Same test as isTracked, but it succeeds if either side of a matched old/new pair was
        // registered.
        return controlGroups.containsKey(oldCtrl) || controlGroups.containsKey(newCtrl)
                || (info.getName().equals(info.getKeyCode(KeyActionType.CaptionItemRef))); // 标题
    }

    /**
     * 比较新旧两个同名控件，并将差异追加到差异父控件中
     * 
     * @param oldControl 先前控件
     * @param newControl 变更后控件
     * @param refControl 接收差异控件的父控件
     * @param info 映射对象
     * @param depth 当前递归深度
     */
    private void diffControls(HtmlControl oldControl, HtmlControl newControl, HtmlControl refControl, IMapInfo info,
            int depth) {
        // 相同
        if (oldControl != null && newControl != null && oldControl.isEqual(newControl, textBuffer, info)) {
            if (oldControl.isVanish()) { // 消除标记
                refControl.appendChild(newControl.createJsonControl("I", versionContext));
            } else if (isTracked(newControl, info)) { // 需要跟踪
                // 占据
                appendStaticControl(newControl, refControl, null);
            }
        }
        // 插入
        else if (oldControl == null) {
            //此处会不会有问题，newControl与oldControl都为null时
            if (newControl != null)
                refControl.appendChild(newControl.createJsonControl("I", versionContext));
        }
        // 删除
        else if (newControl == null) {
            refControl.appendChild(oldControl.createJsonControl("D", versionContext));
        }
        // 更新
        else {
            // 不相同
            JsonControl diffCtrl = newControl.createJsonControl("U", versionContext);
            refControl.appendChild(diffCtrl);

            // 更新内容（子级），不替换自身
            diffChildren(info, oldControl, newControl, diffCtrl, depth + 1);
        }
    }

    /**
     * 移除元素为 <code>null</code> 的引用
     * 
     * @return 返回剩余元素个数
     */
    private int removeNullControls(List<HtmlControl> list) {
        // Iterates backwards so each removal shifts only slots already visited. The matching
        // passes null out matched slots instead of removing them, which keeps their loop indices
        // valid until this compaction.
        for (int j = list.size() - 1; j > -1; j--) {
            if (list.get(j) == null) list.remove(j);
        }
        return list.size();
    }

    /**
     * 移除列表中已经标记为消隐的节点
     * 
     * @return 返回剩余元素个数
     */
    private int removeVanishedControls(List<HtmlControl> list) {
        for (int j = list.size() - 1; j > -1; j--) {
            // Removes nulls as well as vanished controls; the list passed in is changed in place,
            // and the remaining size is returned.
            if (list.get(j) == null || list.get(j).isVanish()) list.remove(j);
        }
        return list.size();
    }

    /**
     * 根据静态控件创建 {@link JsonControl} 占位，用于后续合并时更新 order 值和占用位置
     * 
     * @param control 源控件
     * @return 返回创建的 {@link JsonControl}
     */
    private JsonControl appendStaticControl(HtmlControl control, HtmlControl refControl, DiffContext diffContext) {
        // Returns null outside diffMode. diffNestedControl may then pass that null as refControl,
        // which is harmless because the nested call also returns before touching it.
        if (!diffMode) return null; // 引用文档而非差异模式则忽略静态控件

        JsonControl staticCtrl = control.createJsonControl("S", versionContext);
        staticCtrl.setDiffContext(diffContext);
        refControl.appendChild(staticCtrl);
        return staticCtrl;
    }

    private void trackPair(HtmlControl oldCtrl, HtmlControl newCtrl) {
        if (!diffMode) return; // 引用文档而非差异模式则忽略静态控件

        // Reuses the old control's registry, else the new one's, else a fresh one, and points both
        // controls at it. A caption seen in several pairs therefore ends up in one shared
        // registry, which updateReferences can later query per document.
        HtmlControlRegistry items = controlGroups.get(oldCtrl);
        if (items == null) items = controlGroups.get(newCtrl);
        if (items == null) items = new HtmlControlRegistry();

        items.addControl(oldCtrl);
        items.addControl(newCtrl);

        controlGroups.put(oldCtrl, items);
        controlGroups.put(newCtrl, items);
    }

    private void trackIfNeeded(HtmlControl oldCtrl, HtmlControl newCtrl, IMapInfo info) {
        if (!diffMode) return; // 引用文档而非差异模式则忽略静态控件

        // Pairs the two controls only when either was registered by bindReferences or the node is
        // itself a caption.
        if (controlGroups.containsKey(oldCtrl)
                || (info.getName().equals(info.getKeyCode(KeyActionType.CaptionItemRef))) // 标题
                || controlGroups.containsKey(newCtrl)) {
            trackPair(oldCtrl, newCtrl);
        }
    }

    /**
     * 比较不同节点间的差异。比较同名所有 <code>oldList</code> 和 <code>newList</code> 中的所有项。
     * 
     * @param info 映射对象
     * @param oldParent 先前父节点控件
     * @param newParent 变更后父节点控件 {@link JsonDocument}
     * @param refControl 接收差异控件的父控件
     * @param depth 当前递归深度
     */
    private void diffChildren(IMapInfo info, HtmlControl oldParent, HtmlControl newParent, HtmlControl refControl,
            int depth) {
        // 判断子节点是否需要对比
        List<IMapInfo> children = (List<IMapInfo>) (List) info.getChildren();
        // Only item nodes are expected to be leaves; any other node without child mappings is
        // logged and skipped.
        if (children == null) {
            if (info instanceof MapItemType) // 项目为叶子节点
                return;
            logger.error("子映射未找到：{} @ {}", info.toString(), info.getName());
            return;
        }

        // 依次对比同名节点
        for (IMapInfo child : children) {
            // At depth 0 controls are searched across the whole document; deeper levels search
            // only inside the given parent control, so equal names in different rows stay apart.
            List<HtmlControl> oldList = depth != 0 ? oldDocument.getContentControlsFromName(child.getName(), oldParent)
                    : oldDocument.getContentControlsFromName(child.getName());
            List<HtmlControl> newList = depth != 0 ? newDocument.getContentControlsFromName(child.getName(), newParent)
                    : newDocument.getContentControlsFromName(child.getName());
            if (oldList.isEmpty() && newList.isEmpty()) continue; // 在新旧文档中都找不到对应映射的节点则忽略该节点比较

            // MapItemType 无需跟踪新旧控件实例变化，因为每次编辑均生成新控件
            MapItemType item = (MapItemType) ((child instanceof MapItemType) ? child : null);
            if (item != null && !isRepeating(item)) {
                // 对比差异
                for (int i = 0, count = Math.max(oldList != null ? oldList.size() : 0,
                        newList != null ? newList.size() : 0); i < count; i++) {
                    HtmlControl oldCtrl = oldList != null && i < oldList.size() ? oldList.get(i) : null;
                    HtmlControl newCtrl = newList != null && i < newList.size() ? newList.get(i) : null;

                    // 比较项目集合
                    if (oldCtrl == null) { // OK
                        if (newCtrl != null)
                            refControl.appendChild(newCtrl.createJsonControl("I", versionContext));
                    } else if (newCtrl == null) { // OK
                        refControl.appendChild(oldCtrl.createJsonControl("D", versionContext));
                    } else if (!oldCtrl.isEqual(newCtrl, textBuffer, child)) { // OK
                        // 查找匹配内容（所有节点类型均须更新，否则不影响显示）
                        HtmlControl updateCtrl = refControl.findContentControl(newCtrl.getTag());
                        if (updateCtrl != null && StringUtils.equals(updateCtrl.getId(), newCtrl.getId()))
                            refControl.removeChild(updateCtrl);
                        refControl.appendChild(newCtrl.createJsonControl("U", versionContext));
                    } else if (isTracked(newCtrl, child)) { // 需要跟踪
                        // 占位
                        // 查找匹配内容（所有节点类型均须更新，否则不影响显示）
                        HtmlControl updateCtrl = refControl.findContentControl(newCtrl.getTag());
                        if (updateCtrl != null && StringUtils.equals(updateCtrl.getId(), newCtrl.getId()))
                            refControl.removeChild(updateCtrl);
                        refControl.appendChild(newCtrl.createJsonControl("S", versionContext));
                    }
                }
            }
            // 区域
            else {
                MapSection section = (MapSection) ((child instanceof MapSection) ? child : null);
                if (section != null && !supportsDiff(section)) {
                    // 取所有，直接追加
                    for (int i = 0, count = newList.size(); i < count; i++) {
                        HtmlControl newControl = newList.get(i);
                        refControl.appendChild(newControl.createJsonControl("I", versionContext));
                    }
                    continue;
                }

                // Control ids that are nonzero and not above this value existed in the previous
                // saved version; larger ids are new in this edit. A value of 0 disables id
                // matching, and matching then relies on content, key and position.
                int version = saveContext.getOldMaxId();
                boolean hasOldIds = version > 0;
                boolean repeating = isRepeating(child);

                // 删除已经消隐的节点
                if (repeating) {
                    removeVanishedControls(oldList);
                    removeVanishedControls(newList);
                }

                // 新版控件
                DiffContext ctx = new DiffContext();
                List<HtmlControl> newControls = new ArrayList<HtmlControl>(newList);
                ctx.setNewControls(newControls);

                // 记录项目（文档、旧值和新值）
                int oldCount = oldList != null ? oldList.size() : 0;
                int newCount = newList != null ? newList.size() : 0;

                // 设置旧节点原始顺序
                for (int i = oldCount - 1; i > -1; i--) {
                    HtmlControl element = oldList.get(i);
                    element.order = i;
                }

                // 简单更新
                int count2 = Math.max(oldCount, newCount);
                if (count2 == 1) {
                    HtmlControl ctrl1 = oldList != null && !oldList.isEmpty() ? oldList.get(0) : null;
                    HtmlControl ctrl2 = newList != null && !newList.isEmpty() ? newList.get(0) : null;
                    if (repeating) {
                        if (hasOldIds && ctrl2 != null && ctrl2.getControlId() > version) {
                            JsonControl newCtrl = ctrl2.createJsonControl("I", versionContext); // 新版本插入控件
                            newCtrl.setDiffContext(ctx); // 上下文关联

                            refControl.appendChild(newCtrl);
                        } else {
                            diffControls(ctrl1, ctrl2, refControl, child, depth);
                        }
                    } else {
                        diffControls(ctrl1, ctrl2, refControl, child, depth);
                    }
                } else // 非单项元素
                {
                    // 按序设置新版控件顺序号
                    for (int i2 = 0, count3 = newCount; i2 < count3; i2++) {
                        HtmlControl element2 = newList.get(i2);
                        element2.order = i2;
                    }

                    // 查找对应键（主键或顺序）
                    IMapInfo key = findKeyChild(child);

                    // 首先删除已经找到引用的控件
                    boolean matched = false;
                    if (hasOldIds) {
                        // 端点
                        for (int l = 0, count4 = newCount; l < count4; l++) {
                            HtmlControl newCtrl2 = newList.get(l);
                            int ctrlId = newCtrl2.getControlId();
                            // Only ids in the range 1..version can occur among old controls; 0 or
                            // a newer id skips the id pass for that control.
                            if (ctrlId == 0 || ctrlId > version) continue;
                            for (int m = 0, count5 = oldCount; m < count5; m++) {
                                HtmlControl oldCtrl2 = oldList.get(m);
                                if (oldCtrl2 == null) continue;

                                if (oldCtrl2.getControlId() == ctrlId) // OK
                                {
                                    newList.set(l, null); // OK
                                    oldList.set(m, null); // OK
                                    newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版
                                    matched = true;

                                    // 相同且顺序未变则不处理
                                    boolean notEqual = !(oldCtrl2.isEqual(newCtrl2, textBuffer, child));
                                    // An id match produces U when the content differs or the
                                    // position moved. For example, equal content with old order 2
                                    // and new order 0 still gets U and a full child diff. The PK
                                    // child carries the row's key value along with the update.
                                    if (notEqual || (oldCtrl2.order != newCtrl2.order)) // 合并后老的控件顺序更改
                                    {
                                        JsonControl jUpdate = newCtrl2.createJsonControl("U", versionContext);
                                        jUpdate.setDiffContext(ctx);
                                        refControl.appendChild(jUpdate);
                                        if (key != null) {
                                            // 添加主键
                                            HtmlControl primaryKey = newCtrl2.findContentControl(key.getName());
                                            if (primaryKey != null && !StringUtils.isEmpty(primaryKey.getValue())) {
                                                jUpdate.appendChild(
                                                        primaryKey.createJsonControl("PK", versionContext));
                                            }
                                        }

                                        // 比较子级差异（递归）
                                        diffChildren(child, oldCtrl2, newCtrl2, jUpdate, depth + 1);
                                    } else {
                                        // 处理静态节点
                                        if (isTracked(newCtrl2, child)) {
                                            appendStaticControl(newCtrl2, refControl, ctx);
                                        } else if (diffMode) {
                                            // 处理嵌套命名跟踪
                                            List<IMapInfo> namedInfos = findNamedInfos(child); // 新散点嵌套
                                            if (!namedInfos.isEmpty()) {
                                                for (IMapInfo namedInfo : namedInfos) {
                                                    diffNestedControl(newCtrl2, refControl, ctx, child, namedInfo);
                                                }
                                            }
                                        }
                                    }

                                    break;
                                }
                            }
                        }

                        if (matched) {
                            // 去除已经找到的引用
                            newCount = removeNullControls(newList);
                            oldCount = removeNullControls(oldList);

                            matched = false;
                        }
                    }

                    // 非端点：比较内容引用
                    for (int l = 0, count4 = newCount; l < count4; l++) {
                        HtmlControl newCtrl2 = newList.get(l);
                        for (int m = 0, count5 = oldCount; m < count5; m++) {
                            HtmlControl oldCtrl2 = oldList.get(m);
                            if (oldCtrl2 == null) continue;

                            if (oldCtrl2.isEqual(newCtrl2, textBuffer, child)) // OK
                            {
                                newList.set(l, null); // OK
                                oldList.set(m, null); // OK
                                newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版
                                matched = true;

                                // 占据静态节点
                                if (isTrackedPair(oldCtrl2, newCtrl2, child)) {
                                    appendStaticControl(newCtrl2, refControl, ctx);
                                }

                                break;
                            }
                        }
                    }

                    if (matched) {
                        // 去除已经找到的引用
                        newCount = removeNullControls(newList);
                        oldCount = removeNullControls(oldList);

                        matched = false;
                    }

                    // 通过键查询
                    if (key != null) {
                        String field = key.getName();
                        for (int l = 0, count4 = newCount; l < count4; l++) {
                            HtmlControl newCtrl2 = newList.get(l);
                            String keyValue = newCtrl2.getPrimaryKey(field);
                            if (StringUtils.isEmpty(keyValue)) continue;

                            for (int m = 0, count5 = oldCount; m < count5; m++) {
                                HtmlControl oldCtrl2 = oldList.get(m);
                                if (oldCtrl2 == null) continue;

                                if (StringUtils.equals(keyValue, oldCtrl2.getPrimaryKey(field))) // OK
                                {
                                    newList.set(l, null); // OK
                                    oldList.set(m, null); // OK
                                    newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版
                                    matched = true;

                                    JsonControl jUpdate = newCtrl2.createJsonControl("U", versionContext);
                                    jUpdate.setDiffContext(ctx);
                                    refControl.appendChild(jUpdate);

                                    // 添加主键
                                    HtmlControl control = newCtrl2.findContentControl(field);
                                    if (control != null && !StringUtils.isEmpty(control.getValue())) {
                                        jUpdate.appendChild(
                                                control.createJsonControl("PK", versionContext));
                                    }

                                    // 比较子级差异（递归）
                                    diffChildren(child, oldCtrl2, newCtrl2, jUpdate, depth + 1);

                                    break;
                                }
                            }
                        }
                    }

                    if (matched) {
                        // 去除已经找到的引用
                        newCount = removeNullControls(newList);
                        oldCount = removeNullControls(oldList);

                        matched = false;
                    }

                    // 比较出现位置
                    if (!hasOldIds) {
                        // 按顺序 Order 匹配剩余的新旧控件
                        for (int l = 0, count4 = newCount; l < count4; l++) {
                            HtmlControl newCtrl2 = newList.get(l);
                            for (int m = 0, count5 = oldCount; m < count5; m++) {
                                HtmlControl oldCtrl2 = oldList.get(m);
                                if (oldCtrl2 == null) continue;

                                if (oldCtrl2.order == newCtrl2.order) {
                                    newList.set(l, null); // OK
                                    oldList.set(m, null); // OK
                                    newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版
                                    matched = true;

                                    JsonControl jUpdate = newCtrl2.createJsonControl("U", versionContext);
                                    jUpdate.setDiffContext(ctx);
                                    refControl.appendChild(jUpdate);

                                    // 比较子级差异（递归）
                                    diffChildren(child, oldCtrl2, newCtrl2, jUpdate, depth + 1);

                                    break;
                                }
                            }
                        }

                        if (matched) {
                            // 去除已经找到的引用
                            newCount = removeNullControls(newList);
                            oldCount = removeNullControls(oldList);

                            matched = false;
                        }
                    }

                    // 未匹配的旧项标记为删除
                    for (int m = 0, count5 = oldCount; m < count5; m++) {
                        HtmlControl oldCtrl2 = oldList.get(m);
                        JsonControl jDelete = oldCtrl2.createJsonControl("D", versionContext);
                        refControl.appendChild(jDelete);
                    }

                    // 插入新项
                    for (int l2 = 0, count6 = newCount; l2 < count6; l2++) {
                        HtmlControl newCtrl2 = newList.get(l2);
                        JsonControl jInsert = newCtrl2.createJsonControl("I", versionContext);
                        jInsert.setDiffContext(ctx);

                        refControl.appendChild(jInsert);
                    }

                    // Ties the diff control of every new control that has one, including those
                    // emitted by diffControls or by recursion, to this node's context. A failure
                    // is logged and the diff continues.
                    try {
                        // 新版差异控件关联上下文
                        for (int i = 0, count3 = newControls.size(); i < count3; i++) {
                            JsonControl jInsertCtrl = newControls.get(i).getDiffControl(true);
                            if (jInsertCtrl == null) continue;

                            jInsertCtrl.setDiffContext(ctx); // 关联上下文
                        }
                    } catch (Throwable error) {
                        logger.error("diff merge find insert point", error);
                    }

                }
            }
        }
    }

    private void diffNestedControl(HtmlControl ctrl, HtmlControl refControl, DiffContext ctx, IMapInfo parentInfo,
            IMapInfo info) {
        // When info sits directly under parentInfo, ctrl gets an S placeholder, and each control
        // named info inside ctrl gets an S placeholder beneath it.
        if (info.getParent() == parentInfo) {
            JsonControl staticCtrl = appendStaticControl(ctrl, refControl, ctx);

            // 具有固定行列，或者明细项中的跟踪项，标题列不变，为自动聚合
            for (HtmlControl control : ctrl.getContentControls(ctrl, info.getName())) { // 明细项，如果有重复则使用 order 区分
                appendStaticControl(control, staticCtrl, ctx);
            }
            return;
        }

        // 逐级处理
        List<IMapInfo> infos = new ArrayList<>();
        IMapInfo current = info;
        while (current != null && current != parentInfo) {
            infos.add(current);
            current = current.getParent();
        }
        
        IMapInfo root = infos.get(infos.size() - 1);
        // If the walk ran past the top without meeting parentInfo, root's parent differs and
        // nothing is emitted for this info.
        if (root.getParent() == parentInfo) {
            JsonControl staticCtrl = appendStaticControl(ctrl, refControl, ctx);
            List<HtmlControl> controls = ctrl.getContentControls(ctrl, root.getName());
            for (HtmlControl control : controls) { // 明细项，如果有重复则使用 order 区分
                diffNestedControl(control, staticCtrl, ctx, root, info);
            }
        }
    }

    /**
     * 记录更改文本内容
     * 
     * @param info 映射信息对象
     * @param control 当前控件
     * @param rsid 修订编号
     * @param oldValue 原属性值
     * @param newValue 新属性值
     */
    private void recordTextChange(IMapInfo info, HtmlControl control, long rsid, String oldValue, String newValue) {
        // 避免格式化无用的记录
        if (NumberUtil.isRealNumber(newValue.trim())) {
            // When the new value is a real number, both values are trimmed and stripped of commas,
            // so formatting alone does not show up as a change; for example, an old value of "
            // 1,200 " becomes "1200". newValue must not be null.
            if (oldValue != null) {
                oldValue = oldValue.trim().replace(",", "");
            }

            newValue = newValue.trim().replace(",", "");
        }

        // The log is created with the possibly normalised values; the rich-text branch below may
        // replace its new value with diff markup.
        HtmlControlChangeLog changeLog = new HtmlControlChangeLog(rsid, oldValue, newValue);
        changeLog.setControlId(control.getControlId()); // 控件编号
        changeLog.setControlTag(control.getTag()); // 控件标签
        if (control.getParentControl() != null) { // 父控件编号
            changeLog.setParentControlId(control.getParentControl().getControlId());
        }
        changeLogs.add(changeLog);

        // An existing revision is reused, and its earlier delete text is kept aside. The rich-text
        // diff below prefers that stored text over the current old value as its base.
        HtmlRevision revision = control.getRevision();//原来的修订属性
        String oldDelValue = revision != null ? revision.getDelText() : null;
        revision = revision != null ? revision : new HtmlRevision();
        revision.setRsid(rsid);
        revision.setAuthor(user.getNickName());
        revision.setDate(dateText);
        revision.setDiff(false);
        revision.setDelText(oldValue);

        // The rich-text path needs a value containing '<', a TextArea or Default control and some
        // old text. HtmlHelper.diff output becomes the delete text, the log value and an unescaped
        // modify text. A value with '<' that fails the inner test gets no modify text, because the
        // else branch belongs to the outer test.
        if (info instanceof MapItemType
                && (!StringUtils.isEmpty(newValue) && newValue.contains("<"))) {
            MapItemType combo = (MapItemType) info;
            if ((combo.getControlType() == ControlType.TextArea || combo.getControlType() == ControlType.Default)
                    && (!StringUtils.isEmpty(oldValue) || !StringUtils.isEmpty(oldDelValue))) {
                try {
                    oldValue = !StringUtils.isEmpty(oldDelValue) ? oldDelValue : oldValue;
                    String modifyText = HtmlHelper.diff(oldValue, newValue, this.revisionLabel);
                    if (!StringUtils.isEmpty(modifyText)) {
                        revision.setDiff(true);
                        revision.setDelText(modifyText);
                        revision.setModifyText(
                                modifyText.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"));
                        changeLog.setNewValue(modifyText);
                    }
                } catch (Throwable e) {
                    logger.error("生成Diff异常", e);
                }
            }
        } else if (oldValue != null && newValue != null) {
            TextDiff dmp = new TextDiff();
            String modifyText = dmp.diff_prettyHtml(dmp.diff_main(oldValue, newValue));

            modifyText = StringUtils.replace(modifyText, "&#160;", "&nbsp;");
            modifyText = StringUtils.replace(modifyText, "&amp;", "&");
            modifyText = StringUtils.replace(modifyText, "&lt;", "<");
            modifyText = StringUtils.replace(modifyText, "&gt;", ">");
            revision.setModifyText(modifyText);
        }

        // Setting the revision back covers the case where it was newly created above.
        control.setRevision(revision);
    }

    /**
     * 标记已删除内容
     * 
     * @param control 当前控件
     * @param rsid 修订编号
     */
    private void recordDeletion(HtmlControl control, long rsid) {
        // The second constructor argument is true here and false in recordInsertion. The old inner
        // text is logged, and any existing revision on the control is replaced by a fresh one
        // carrying only rsid, author and date.
        HtmlControlChangeLog changeLog = new HtmlControlChangeLog(rsid, true);
        changeLog.setControlId(control.getControlId()); // 控件编号
        changeLog.setOldValue(control.getInnerText());
        changeLog.setControlTag(control.getTag());
        if (control.getParentControl() != null) {
            changeLog.setParentControlId(control.getParentControl().getControlId());
        }

        changeLogs.add(changeLog);

        HtmlRevision revision = new HtmlRevision();
        revision.setRsid(rsid);
        revision.setAuthor(user.getNickName());
        revision.setDate(dateText);
        control.setRevision(revision);
    }

    /**
     * 标记已插入内容
     * 
     * @param control 当前控件
     * @param rsid 修订编号
     */
    private void recordInsertion(HtmlControl control, long rsid) {
        // Mirrors recordDeletion but logs the inserted inner text as the new value.
        HtmlControlChangeLog changeLog = new HtmlControlChangeLog(rsid, false);
        changeLog.setControlId(control.getControlId()); // 控件编号
        changeLog.setNewValue(control.getInnerText());
        changeLog.setControlTag(control.getTag());
        if (control.getParentControl() != null) {
            changeLog.setParentControlId(control.getParentControl().getControlId());
        }

        changeLogs.add(changeLog);

        HtmlRevision revision = new HtmlRevision();
        revision.setRsid(rsid);
        revision.setAuthor(user.getNickName());
        revision.setDate(dateText);
        control.setRevision(revision);
    }

    /**
     * 递归设置内部控件Id，并将本文档的映射文档关联到该控件
     * 
     * @param control 当前控件
     */
    private void assignIds(HtmlControl control) {
        // Numbering is pre-order: the control takes the next id before its children. For example,
        // with the counter at 120, a control with two leaf children gets 121, and the children get
        // 122 and 123 with parent id "121". Any id the control had is overwritten, and
        // valueDocument becomes its owner, which later ownership checks depend on.
        this.idCounter.increment(); // 为了节省存储空间 ID 按顺序从 1 开始
        control.setId(Integer.toString(this.idCounter.intValue())); // 控件编号
        control.setOwnerDocument(this.valueDocument); // 内部控件关联本文档映射

        String id = control.getId();

        if (control.hasChildren()) {
            for (HtmlControl child : control.getChildren()) {
                assignIds(child);
                child.setParentId(id);
            }
        }
    }

    /**
     * 移除被消隐的控件
     * 
     * @param list 控件列表
     * @param count 当前列表中控件数量
     * @return 返回当前列表中剩余控件数量（去除消隐的控件）
     */
    private int compactList(List<HtmlControl> list, int count) {
        // The first loop sets order to the index and drops vanished controls. If anything was
        // removed, a second loop renumbers the remaining controls. For example, [a, b (vanished),
        // c] first gets orders 0, 1, 2 and ends with a = 0 and c = 1.
        int count2 = count;
        for (int i = count - 1; i > -1; i--) {
            HtmlControl e = list.get(i);
            e.order = i;
            if (e.isVanish()) { // 去除被消隐的控件，不存储
                list.remove(i);
                count--;
            }
        }

        if (count != count2) {
            for (int i = count - 1; i > -1; i--) {
                HtmlControl e = list.get(i);
                e.order = i;
            }
        }
        return count;
    }

    /**
     * 插入新控件
     * 
     * @param parent 父控件
     * @param ctrl 要插入的控件
     */
    private void insertControl(HtmlControl parent, HtmlControl ctrl) {
        // 在引用文档中插入新内容修订
        long newRsid = IdBuilder.nextSystemId();
        recordInsertion(ctrl, newRsid);
        // Ids for the whole subtree are set before appending; the control always goes to the end
        // of parent.
        ctrl.addRevision(newRsid);

        // 从 1 开始设置ID
        assignIds(ctrl);
        parent.appendChild(ctrl);
    }

    /**
     * 标记删除控件
     * 
     * @param control 要删除的控件
     */
    private void markVanished(HtmlControl control) {
        // 标记消隐内容
        if (!control.isVanish()) {
            // Repeated calls are ignored, so a control yields at most one deletion record. The
            // control stays in the tree with its vanish flag set.
            control.setVanish(true);// 已被删除，不再更改

            // 记录在引用文档中删除修订
            long newRsid = IdBuilder.nextSystemId();
            recordDeletion(control, newRsid);
            control.addRevision(newRsid);
        }
    }

    /**
     * 查找控件的旧版控件
     * 
     * @param control 要查找的控件
     * @return 始终返回 <code>null</code>
     */
    private HtmlControl findOldControl(HtmlControl control) {
        return null;
    }

    /**
     * 合并子级差异到引用中。比较引用中和父级中的同名所有 <code>refenceList</code> 和 <code>targetList</code> 中的所有项。
     * 
     * @param info 映射对象
     * @param reference 当前引用父节点控件
     * @param target 差异父节点控件
     * @param depth 当前递归深度
     */
    private void mergeChildren(IMapInfo info, HtmlControl reference,
            HtmlControl target, int depth) {
        // 判断子节点是否需要对比
        List<IMapInfo> children = info != null ? (List<IMapInfo>) (List) info.getChildren() : null;
        if (children == null) {
            return;
        }

        for (IMapInfo child : children) {
            // Reference controls are scoped like in diffChildren, by document at depth 0 and by
            // parent below it. Target controls always come from the change-document node's own
            // children.
            List<HtmlControl> refenceList = depth != 0
                    ? valueDocument.getContentControlsFromName(child.getName(), reference)
                    : valueDocument.getContentControlsFromName(child.getName());
            List<HtmlControl> targetList = target.getContentControlsFromName(child.getName());
            if (refenceList.isEmpty() && targetList.isEmpty()) {
                continue; // 在引用文档和新文档中都找不到对应映射的节点。
            }

            MapSection section = ((child instanceof MapSection) ? (MapSection) child : null);
            // A section without diff support is replaced wholesale. Every reference control is
            // removed from its parent, or from the document when it has none. Every target control
            // gets fresh ids and is appended under reference.
            if (section != null && !supportsDiff(section)) { // 整体追加
                // 取所有，直接移除引用所有
                for (int i = 0, count = refenceList.size(); i < count; i++) {
                    HtmlControl ref = refenceList.get(i);
                    HtmlControl p = ref.getParent();
                    if (p != null) {
                        p.removeChild(ref);
                    } else {
                        valueDocument.removeChild(ref);
                    }
                }

                // 直接添加所有新建
                for (int i = 0, count = targetList.size(); i < count; i++) {
                    HtmlControl element = targetList.get(i);
                    assignIds(element); // 分片数据区的 ID 需要重新分配
                    reference.appendChild(element);
                }
                continue;
            }

            MapItemType item = ((child instanceof MapItemType) ? (MapItemType) child : null);
            // Non-repeating items pair by index. A missing reference item is created from the
            // target with the next id and its value. An existing one is overwritten only when the
            // target is not vanished and differs, and a revision is recorded first.
            if (item != null && !isRepeating(item)) { // 项集合作为叶子节点
                // 对比差异
                for (int i = 0, count = Math.max(refenceList != null ? refenceList.size() : 0,
                        targetList != null ? targetList.size() : 0); i < count; i++) {
                    HtmlControl refItem = refenceList != null && i < refenceList.size()
                            ? refenceList.get(i)
                            : null;
                    HtmlControl newItem = targetList != null && i < targetList.size()
                            ? targetList.get(i)
                            : null;

                    // 比较项目集合
                    if (refItem == null) {
                        if (newItem != null && !newItem.isVanish()) {
                            // 使用新版数据增加控件
                            HtmlControl newCtrl = newItem.createHtmlControl(versionContext);
                            this.idCounter.increment();
                            newCtrl.setId(Integer.toString(this.idCounter.intValue())); // 从 1 开始设置ID
                            reference.appendChild(newCtrl);

                            // 更新新项目内容
                            if (!StringUtils.isEmpty(newItem.getValue())) {
                                newCtrl.setValue(newItem.getValue());
                                // A revision is written only when revision-by-edit is enabled or
                                // the report status equals the index of DataDict.ReportStatus._3;
                                // otherwise the value changes without a change log.
                                if (saveContext.isSaveRevisionRecordByEdit()
                                        || Integer.toString(DataDict.ReportStatus._3.getIndex()).equals(saveContext.getReport().getStatus())) {
                                    long newRsid = IdBuilder.nextSystemId();
                                    recordTextChange(child, newCtrl, newRsid, null, newCtrl.getValue());
                                    newCtrl.addRevision(newRsid);
                                }
                            }
                        }
                    } else {
                        if (newItem != null && !newItem.isVanish()
                                && !refItem.isEqual(newItem, textBuffer, child)) {
                            // 新数据更新控件之前，在引用文档中保存修订标记
                            if (saveContext.isSaveRevisionRecordByEdit()
                                    || Integer.toString(DataDict.ReportStatus._3.getIndex()).equals(saveContext.getReport().getStatus())) {
                                long newRsid = IdBuilder.nextSystemId();
                                recordTextChange(child, refItem, newRsid, refItem.getValue(), newItem.getValue());
                                refItem.addRevision(newRsid);
                            }

                            // 更新修改内容到引用文档
                            refItem.setValue(newItem.getValue());
                            // Recording the target-to-reference pair lets updateReferences later
                            // find which value control a diff control stands for.
                            versionContext.mapControls(newItem, refItem); // 映射
                        }
                    }
                }
            } else {
                int oldMaxId = saveContext.getOldMaxId();
                boolean hasOldIds = oldMaxId > 0;
                boolean repeating = isRepeating(child);

                DiffContext ctx = null;
                // Only repeating nodes drop vanished reference controls before matching; the
                // target list keeps its vanished entries so they can mark reference controls
                // vanished.
                if (repeating) {
                    // 删除无效控件
                    removeVanishedControls(refenceList);
                }

                // 记录项目（文档、旧值和新值）
                int countRef = refenceList != null ? refenceList.size() : 0;
                int countNew = targetList != null ? targetList.size() : 0;
                int count2 = Math.max(countRef, countNew);

                // A non-repeating node with at most one control per side is handled directly. A
                // vanished target hides the reference, a present pair merges recursively, and a
                // target alone is inserted. More than one control only logs a warning and falls
                // through to multi-record matching.
                if (repeating == false) {
                    if (count2 > 1) {
                        logger.warn("非可重复，发现多个控件（按照多记录处理）：{}, {} {}", count2, child.getName(), child);
                    } else {
                        HtmlControl oldCtrl = refenceList != null && !refenceList.isEmpty() ? refenceList.get(0) : null;
                        HtmlControl newCtrl = targetList != null && !targetList.isEmpty() ? targetList.get(0) : null;

                        if (oldCtrl != null && newCtrl != null) {
                            if (newCtrl.isVanish()) markVanished(oldCtrl);
                            else mergeChildren(child, oldCtrl, newCtrl, depth + 1);
                        } else if (oldCtrl == null && newCtrl != null && !newCtrl.isVanish()) {
                            insertControl(reference, newCtrl);
                        }
                        continue;
                    }
                }

                // 移除已经标记消隐的节点并设置顺序号
                compactList(refenceList, countRef);

                boolean matched = false;
                if (hasOldIds) {
                    // 端点：比较内容引用
                    for (int l = 0, count4 = targetList.size(); l < count4; l++) {
                        HtmlControl newCtrl2 = targetList.get(l);
                        // The context is taken from the first target that is a JsonControl and has
                        // one. This runs before the id filter, so targets without old ids can
                        // still supply it.
                        if (ctx == null && newCtrl2 instanceof JsonControl) { // HtmlControl 本身不存在上下文
                            ctx = ((JsonControl) newCtrl2).getDiffContext(true);
                        }
                        int ctrlId = newCtrl2.getControlId();
                        if (ctrlId == 0 || ctrlId > oldMaxId) continue;
                        for (int m = 0, countRef2 = refenceList.size(); m < countRef2; m++) {
                            HtmlControl oldCtrl2 = refenceList.get(m);
                            if (oldCtrl2 == null) continue;

                            if (ctrlId == oldCtrl2.getControlId()) // OK
                            {
                                targetList.set(l, null); // OK
                                refenceList.set(m, null); // OK
                                // A match either hides the reference control or copies the value
                                // and merges children into it. The reference control is updated in
                                // place and never replaced.
                                newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版（低版比引用版本大，通常为重用控件，当前控件为合并点）
                                versionContext.mapControls(newCtrl2, oldCtrl2); // 映射
                                matched = true;

                                // 更新修改内容到引用文档
                                if (newCtrl2.isVanish()) {
                                    // TODO isVanish标识不会生成JSon对象，会不会有问题
                                    markVanished(oldCtrl2);
                                } else {
                                    // 更新内容，可能更新后顺序被更改
                                    oldCtrl2.setValue(newCtrl2.getValue());

                                    // 合并子级差异，不替换自身。分析新版适用原则：
                                    // Append() 语句许多追加到末尾的比较，这些位置都有跟踪
                                    // new_contrl 可能在任意位置：编号位必须适时更换
                                    mergeChildren(child, oldCtrl2, newCtrl2, depth + 1);
                                }
                                break;
                            }
                        }
                    }

                    if (matched) {
                        // 去除已经找到的引用
                        removeNullControls(refenceList);
                        // Only the target count is kept; the reference passes loop over
                        // refenceList.size() directly, so they see the compacted list.
                        countNew = removeNullControls(targetList);

                        matched = false;
                    }
                }

                // 非端点：比较内容引用
                for (int l = 0, count4 = countNew; l < count4; l++) {
                    HtmlControl newCtrl2 = targetList.get(l);
                    for (int m = 0, countRef2 = refenceList.size(); m < countRef2; m++) {
                        HtmlControl oldCtrl2 = refenceList.get(m);
                        if (oldCtrl2 == null) continue;

                        if (oldCtrl2.isEqual(newCtrl2, textBuffer, child)) // OK
                        {
                            targetList.set(l, null); // OK
                            refenceList.set(m, null); // OK
                            newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版（低版比引用版本大，通常为重用控件，当前控件为合并点）
                            versionContext.mapControls(newCtrl2, oldCtrl2); // 映射
                            matched = true;

                            // 更新修改内容到引用文档
                            if (newCtrl2.isVanish()) {
                                // TODO isVanish标识不会生成JSon对象，会不会有问题
                                markVanished(oldCtrl2);
                            } else {
                                // 更新内容，可能更新后顺序被更改
                                oldCtrl2.setValue(newCtrl2.getValue());

                                // 合并子级差异，不替换自身。分析新版适用原则：
                                // Append() 语句许多追加到末尾的比较，这些位置都有跟踪
                                // new_contrl 可能在任意位置：编号位必须适时更换
                                mergeChildren(child, oldCtrl2, newCtrl2, depth + 1);
                            }
                            break;
                        }
                    }
                }

                if (matched) {
                    // 去除已经找到的引用
                    removeNullControls(refenceList);
                    countNew = removeNullControls(targetList);

                    matched = false;
                }

                // A primary-key match here copies the value and recurses like the other passes.
                // Unlike the item branch, no text revision is written for it.
                IMapInfo key = findKeyChild(child);
                // 通过键查询
                if (key != null) {
                    String field = key.getName();
                    for (int l = 0, countNew2 = countNew; l < countNew2; l++) {
                        HtmlControl newCtrl2 = targetList.get(l);
                        String keyValue = newCtrl2.getPrimaryKey(field);
                        if (StringUtils.isEmpty(keyValue)) continue;

                        for (int m = 0, countRef2 = refenceList.size(); m < countRef2; m++) {
                            HtmlControl oldCtrl2 = refenceList.get(m);
                            if (oldCtrl2 == null) continue;

                            if (StringUtils.equals(keyValue, oldCtrl2.getPrimaryKey(field))) // OK
                            {
                                targetList.set(l, null); // OK
                                refenceList.set(m, null); // OK
                                newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版（低版比引用版本大，通常为重用控件，当前控件为合并点）
                                versionContext.mapControls(newCtrl2, oldCtrl2); // 映射
                                matched = true;

                                // 更新修改内容到引用文档
                                if (newCtrl2.isVanish()) {
                                    // TODO isVanish标识不会生成JSon对象，会不会有问题
                                    markVanished(oldCtrl2);
                                } else {
                                    // 更新内容，可能更新后顺序被更改
                                    oldCtrl2.setValue(newCtrl2.getValue());

                                    // 合并子级差异，不替换自身。分析新版适用原则：
                                    // Append() 语句许多追加到末尾的比较，这些位置都有跟踪
                                    // new_contrl 可能在任意位置：编号位必须适时更换
                                    mergeChildren(child, oldCtrl2, newCtrl2, depth + 1);
                                }
                                break;
                            }
                        }
                    }

                    if (matched) {
                        // 去除已经找到的引用
                        removeNullControls(refenceList);
                        countNew = removeNullControls(targetList);

                        matched = false;
                    }
                }

                // 比较出现位置
                if (!hasOldIds) {
                    // 按顺序 Order 读取数据区集合时，引用控件时移动到新位置的情况下导致引用错误
                    for (int l = 0, countNew2 = countNew; l < countNew2; l++) {
                        HtmlControl newCtrl2 = targetList.get(l);
                        if ("I".equals(((JsonControl) newCtrl2).getChangeType())) continue;
                        for (int m = 0, countRef2 = refenceList.size(); m < countRef2; m++) {
                            HtmlControl oldCtrl2 = refenceList.get(m);
                            if (oldCtrl2 == null) continue;

                            if (oldCtrl2.order == newCtrl2.order) // OK
                            {
                                targetList.set(l, null); // OK
                                refenceList.set(m, null); // OK
                                newCtrl2.setOldControl(oldCtrl2); // 跟踪控件旧版（低版比引用版本大，通常为重用控件，当前控件为合并点）
                                versionContext.mapControls(newCtrl2, oldCtrl2); // 映射
                                matched = true;

                                // 更新修改内容到引用文档
                                if (newCtrl2.isVanish()) {
                                    markVanished(oldCtrl2);
                                } else {
                                    // 更新内容，可能更新后顺序被更改
                                    oldCtrl2.setValue(newCtrl2.getValue());

                                    // 合并子级差异，不替换自身。分析新版适用原则：
                                    // Append() 语句许多追加到末尾的比较，这些位置都有跟踪
                                    // new_contrl 可能在任意位置：编号位必须适时更换
                                    mergeChildren(child, oldCtrl2, newCtrl2, depth + 1);
                                }

                                break;
                            }
                        }
                    }

                    if (matched) {
                        // 去除已经找到的引用
                        removeNullControls(refenceList);
                        countNew = removeNullControls(targetList);
                        matched = false;
                    }
                }

                // The context is searched again among the remaining targets when none was found
                // earlier. It is needed to reach all new controls of this node in edited order.
                try {
                    //尝试通过新增控件的 Ctx 找到上下文
                    for (int i = 0, count3 = countNew; i < count3; i++) {
                        HtmlControl e4 = targetList.get(i);
                        if (e4 instanceof JsonControl) {
                            ctx = ((JsonControl) e4).getDiffContext(true);
                            if (ctx != null) break;
                        }
                    }

                    if (ctx != null) {
                        // 匹配剩余旧版控件
                        for (HtmlControl newCtrl : ctx.getNewControls()) {
                            HtmlControl oldCtrl = newCtrl.getOldControl(true);
                            if (oldCtrl == null) continue;
                            // Only new controls whose old control still belongs to the client's
                            // old document are re-matched against the leftover reference controls.
                            // If that fails, their old-control link is cleared, so insertAt never
                            // anchors on a control outside valueDocument.
                            ValueDocument document = oldCtrl.getOwnerDocument();
                            if (document == null || document == valueDocument
                                    || document != oldDocument) // 只在引用文档中进行匹配
                                continue;

                            matchOldControl(newCtrl, refenceList, hasOldIds, oldMaxId, child);
                            oldCtrl = newCtrl.getOldControl(true);
                            if (oldCtrl == null || oldCtrl.getOwnerDocument() == valueDocument) continue; // 已经在引用文档中找到

                            // 上下文映射旧版控件没有找到，移除旧版映射
                            newCtrl.setOldControl(null);
                        }

                        // 设置插入位置参考节点
                        List<HtmlControl> newControls = ctx.getNewControls();
                        int count5 = newControls.size();
                        for (int i = 0; i < count5; i++) {
                            HtmlControl newCtrl = newControls.get(i);
                            JsonControl jInsertCtrl = newCtrl.getDiffControl(true);
                            if (jInsertCtrl == null) continue;

                            // 设置引用控件
                            for (int l3 = i; l3 < count5; l3++) {
                                HtmlControl newCtrl2 = newControls.get(l3);
                                if (newCtrl2 != null && newCtrl2.getOldControl(true) != null) {
                                    jInsertCtrl.setRefControl(newCtrl2.getOldControl(true));
                                    break;
                                }
                            }
                        }
                    }

                } catch (Throwable error) {
                    logger.error("diff merge find insert point", error);
                }

                // 更新控件新位置，前后顺序关系绝对不能变更（插入位置参考控件）
                for (int l = 0, count6 = countNew; l < count6; l++) {
                    HtmlControl newCtrl2 = targetList.get(l);
                    JsonControl jInsertCtrl = (JsonControl) newCtrl2;
                    if (newCtrl2.isVanish()) continue;
                    if ("I".equals(((JsonControl) newCtrl2).getChangeType())) {
                        // 设置新版 ID
                        assignIds(newCtrl2);
                        insertAt(reference, newCtrl2.order, newCtrl2, refenceList);
                        // Inserted controls are logged only under the ReportStatus._3 status; the
                        // revision-by-edit flag is not checked here.
                        if (Integer.toString(DataDict.ReportStatus._3.getIndex()).equals(saveContext.getReport().getStatus())) {
                            long newRsid = IdBuilder.nextSystemId();
                            recordInsertion(newCtrl2, newRsid);
                            newCtrl2.addRevision(newRsid);
                        }
                    } else if ("U".equals(((JsonControl) newCtrl2).getChangeType())) {
                        HtmlControl refCtrl2 = jInsertCtrl.getNewVersionControl(true);
                        // 获取合并后引用（初始情况为新增的控件）
                        if (refCtrl2 == null) {
                            refCtrl2 = newCtrl2;
                        }

                        // 设置新版 ID
                        assignIds(refCtrl2);

                        // 设置新的插入位置
                        insertAt(reference, refCtrl2.order, refCtrl2, refenceList);
                        jInsertCtrl.setOldControl(refCtrl2);
                        if (Integer.toString(DataDict.ReportStatus._3.getIndex()).equals(saveContext.getReport().getStatus())) {
                            long newRsid = IdBuilder.nextSystemId();
                            recordInsertion(refCtrl2, newRsid);
                            refCtrl2.addRevision(newRsid);
                        }
                    }
                }

                // 按老版控制集合更新后，根据其它方式未匹配到的控件此时不知道被新版控件中的哪个控件引用了（因为提交
                // 的差异文档基于服务器上一次合并前的版本）。本次提交中使用 I,U,S 方式提交这些控件之外的节点为准进行排序
                int originalCount = depth != 0
                        ? valueDocument.getContentControlsFromName(child.getName(), reference).size()
                        : valueDocument.getContentControlsFromName(child.getName()).size();

                // On nested levels with a context, reference children are reordered to follow the
                // edit. This happens only when the non-vanished reference children and the new
                // controls have the same count and every new control has a nonzero id and finds a
                // counterpart. A counterpart is the same id, the control's old control, or the
                // identical object.
                if (depth != 0 && ctx != null && ctx.getNewControls() != null) {
                    List<HtmlControl> oldControls = reference.getContentControlsFromName(child.getName());
                    removeVanishedControls(oldControls);

                    if (ctx.getNewControls().size() == oldControls.size()) {
                        //all matched
                        boolean matchedAll = true;
                        for (HtmlControl element : ctx.getNewControls()) {
                            int id = element.getControlId();
                            if (id == 0) {
                                matchedAll = false;
                                break;
                            }

                            boolean found = false;
                            for (HtmlControl e : oldControls) {
                                if (id == e.getControlId()) {
                                    found = true;
                                    break;
                                }

                                if (element.getOldControl(true) == e ||
                                        element == e) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false) {
                                matchedAll = false;
                                break;
                            }
                        }

                        if (matchedAll) {
                            // 旧版排序为新版
                            for (HtmlControl element : ctx.getNewControls()) {
                                for (HtmlControl e : oldControls) {
                                    if (element.getControlId() == e.getControlId() ||
                                            element.getOldControl(true) == e ||
                                            element == e) {
                                        reference.removeChild(e);
                                        reference.appendChild(e);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
    }

    private void matchOldControl(HtmlControl newCtrl, List<HtmlControl> refenceList,
            boolean hasOldIds, int oldMaxId, IMapInfo info) {
        // Re-anchors newCtrl to a reference control by testing its current old control with the
        // four strategies used in mergeChildren. On success the old-control link points at the
        // reference control and the slot is removed from the list. Without a match the link is
        // left unchanged for the caller to inspect.
        HtmlControl oldCtrl = newCtrl.getOldControl(true);
        if (oldCtrl == null) return;

        boolean matched = false;
        HtmlControl oldCtrl2;

        // 端点：比较控件编号
        if (hasOldIds) {
            int ctrlId = oldCtrl.getControlId();
            // The id test applies only to ids in the range 1..oldMaxId; a matched id ends the
            // search at once.
            if (ctrlId != 0 && ctrlId <= oldMaxId) {
                for (int l = 0, countNew2 = refenceList.size(); l < countNew2; l++) {
                    HtmlControl oldCtrl3 = refenceList.get(l);
                    if (oldCtrl3 == null) continue; // 已经被引用的项将为 null

                    int ctrlId2 = oldCtrl3.getControlId();
                    if (ctrlId == ctrlId2) {
                        refenceList.set(l, null); // OK
                        newCtrl.setOldControl(oldCtrl3); // 跟踪控件旧版
                        matched = true;
                        break;
                    }
                }
            }

            if (matched) {
                // 去除已经找到的引用
                removeNullControls(refenceList);
                matched = false;

                // 不再比较
                return;
            }
        }

        // 非端点：比较内容引用
        for (int l = 0, countNew2 = refenceList.size(); l < countNew2; l++) {
            oldCtrl2 = refenceList.get(l);
            if (oldCtrl2 == null) continue;

            // Content is compared with the old control, not with newCtrl, because the reference
            // control is expected to equal what the client last saw.
            if (oldCtrl2.isEqual(oldCtrl, textBuffer, info)) // OK
            {
                refenceList.set(l, null); // OK
                newCtrl.setOldControl(oldCtrl2); // 跟踪控件旧版
                matched = true;
                break;
            }
        }

        if (matched) {
            // 去除已经找到的引用
            removeNullControls(refenceList);
            matched = false;
            return;
        }

        IMapInfo key = findKeyChild(info);
        // 通过键查询
        if (key != null) {
            String field = key.getName();
            String keyValue = oldCtrl.getPrimaryKey(field);
            if (!StringUtils.isEmpty(keyValue)) {
                for (int l = 0, countNew2 = refenceList.size(); l < countNew2; l++) {
                    oldCtrl2 = refenceList.get(l);
                    if (oldCtrl2 == null) continue;

                    if (StringUtils.equals(keyValue, oldCtrl2.getPrimaryKey(field))) {
                        refenceList.set(l, null); // OK
                        newCtrl.setOldControl(oldCtrl2); // 跟踪控件旧版
                        matched = true;
                        break;
                    }
                }
            }
        }

        if (matched) {
            // 去除已经找到的引用
            removeNullControls(refenceList);
            matched = false;
            return;
        }

        // 比较出现位置
        if (!hasOldIds) {
            // 新插入的控件不按位置匹配
            if ("I".equals(((JsonControl) oldCtrl).getChangeType())) return;
            for (int l = 0, countNew2 = refenceList.size(); l < countNew2; l++) {
                oldCtrl2 = refenceList.get(l);
                if (oldCtrl2 == null) continue;

                // The position test compares the old control's order with each reference control's
                // order, so both sets of order values must already be set.
                if (oldCtrl2.order == oldCtrl.order) {
                    refenceList.set(l, null); // OK
                    newCtrl.setOldControl(oldCtrl2); // 跟踪控件旧版
                    matched = true;
                    break;
                }
            }

            if (matched) {
                // 去除已经找到的引用
                removeNullControls(refenceList);
                matched = false;
            }
        }
    }

    /**
     * 插入新控件
     * 
     * @param parent 要插入节点的父节点
     * @param index 插入位置索引
     * @param control 要插入的控件
     * @param refenceList 引用列表
     */
    private void insertAt(HtmlControl parent, int index,
            HtmlControl control, List<HtmlControl> refenceList) {
        // The anchor preference is the JsonControl's reference control while it is still a child
        // of parent, then the leftover reference control whose order equals index, and finally
        // appending at the end.
        HtmlControl refControl = null;
        if (control instanceof JsonControl) {
            JsonControl jControl = (JsonControl) control;
            if (jControl != null && jControl.getRefControl(true) != null) {
                refControl = jControl.getRefControl(true);
            }
        }

        // 没有找到引用控件或者不存在的控件
        if (refControl != null && parent.getChildren().indexOf(refControl) == -1) {
            refControl = null;
        }

        // 通过排号序，查找老版参考控件
        if (refControl == null) {
            for (HtmlControl refItem : refenceList) {
                if (refItem.order == index) {
                    refControl = refItem;
                    break;
                }
            }
        }

        // 追加到末尾
        if (refControl == null) {
            parent.appendChild(control);
        }
        // 在参考控件位置插入
        else {
            // The control is placed at the anchor's current child index; if the anchor is not
            // found there, it is appended instead.
            int refPos = parent.getChildren() != null ? parent.getChildren().indexOf(refControl) : -1;
            if (refPos != -1) {
                parent.appendChild(refPos, control);
            } else {
                parent.appendChild(control);
            }
        }
    }

    /**
     * 同步用户修改到文档中
     * 
     * @param revWriter 修订记录写入器
     * @throws IOException
     */
    public void save(RevisionWriter revWriter) throws IOException {
        // Both files are read from the template directory as Normal.map and Normal.page. Any
        // failure other than an IOException is wrapped in one, so callers handle a single
        // exception type.
        try {
            this.mapping = reportProcessor.loadMapping(Path.combine(saveContext.getTemplatePath(), "Normal.map"));
            this.pageMaps = reportProcessor.loadPageMaps(Path.combine(saveContext.getTemplatePath(), "Normal.page"));
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        // 获取页映射
        Set<String> docPageMaps = pageMaps.get(saveContext.getPageId());
        // A page without mapping entries is skipped with a warning, and nothing is read or
        // written.
        if (docPageMaps == null || docPageMaps.isEmpty()) {
            logger.warn("{} - {} no mapping, ignore save action", saveContext.getTemplatePath(), saveContext.getPageId());
            return;
        }

        // The user falls back to the context's user and then to a built-in user with id "0", so
        // revision authors and log user fields always have a value.
        if (user == null) {
            user = saveContext.getSystemUser();
        }

        if (user == null) {
            DefaultUser user0 = new DefaultUser();
            user0.setId("0");
            user0.setUserName("sys");
            user0.setNickName("系统");
            user = user0;
        }

        // 获取映射与值
        this.timestamp = new Timestamp(new Date().getTime());
        dateText = DateUtil.dateToString(timestamp, "yyyy-MM-dd HH:mm");
        revisionLabel = new StringBuilder().append(dateText).append(" ").append(user.getNickName()).append("修改")
                .toString();

        // 去除重复映射
        Map<IMapInfo, IMapInfo> sections = new LinkedHashMap<>();
        for (String pageId : docPageMaps) {
            // 查找对象
            IMapInfo mapPage = this.mapping.getMapping(pageId);
            if (mapPage != null) {
                IMapInfo info = mapPage.getTopSection();
                sections.put(info, info);
            }
        }
        this.topSections = sections.keySet(); // 要处理的章节集合

        // 初始化临时文档上下文
        changeDocument = JsonDocument.fromJson(passwdToken, "[]");

        // 上个操作版本加载
        oldDocument = JsonDocument.fromJson(passwdToken, saveContext.getOldData());
        // 用户编辑文档
        newDocument = JsonDocument.fromJson(passwdToken, saveContext.getNewData());

        // 初始化映射区域
        mapPage = new MapPage(this.mapping);
        for (IMapInfo section : topSections) {
            mapPage.appendChild(section);
        }

        String filePath = Path
                .combine(saveContext.getDataPath(), new StringBuilder().append(saveContext.getPageKey()).append(".json").toString());
        valueDocument = ValueDocument.fromJsonFile(passwdToken, filePath); // 从文件加载

        // 绑定引用文档控件引用
        bindReferences(oldDocument, oldDocument.getValueControl(true).getValues(), oldControlMap);

        // 绑定新文档控件引用
        bindReferences(newDocument, newDocument.getValueControl(true).getValues(), newControlMap);

        // 绑定值文档控件引用
        bindReferences(valueDocument, valueDocument.getValueControl(true).getValues(), valueControlMap);

        // 初始化DIFF上下文列表
        versionContext = new VersionContext(this.mapping, oldControlMap, newControlMap, valueControlMap, controlGroups);
        // Without references, diffMode is off and no static placeholders or pair tracking are
        // produced.
        this.diffMode = versionContext.hasRefs;

        // 生成差异修改集合
        diffChildren(mapPage, oldDocument, newDocument, changeDocument, 0);

        // no new data changed
        if (changeDocument.getTopControls().isEmpty()) {
            return;
        }

        // 从当前文档最大ID开始分配
        this.idCounter.setValue(valueDocument.getMaxId());

        // 合并到引用文档中
        mergeChildren(mapPage, valueDocument, changeDocument, 0);

        // Reference ids are rewritten only in diffMode, after the merge has assigned the final ids
        // they must point at.
        if (diffMode) {
            updateReferences(valueDocument.getValueControl(true).getValues());
        }

        // 更新影响节点修订，避免集合变更找不到对应的控件
        valueDocument.updateControlList();

        String jsonString = valueDocument.toJsonString();

        // create PasswdToken
        PasswdToken passwdToken = saveContext.getReport().createPasswdToken();
        jsonString = passwdToken.encrypt(jsonString);

        String dataFilePath = Path.combine(saveContext.getDataPath(), new StringBuilder(String.valueOf(saveContext.getPageKey())).append(".json").toString());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFilePath), "UTF-8"));
        try {
            writer.write(jsonString);
        } finally {
            writer.flush();
            writer.close();
        }

        // Each log is stamped with this save's time, page, report and user before being written.
        // With no writer, the collected logs are dropped.
        if (revWriter != null) {
            String pageId = saveContext.getPageId();
            String reportId = saveContext.getReport().getId();
            for (HtmlControlChangeLog log : changeLogs) {
                log.setDate(timestamp);
                log.setPageId(pageId); // 页编号
                log.setReportId(reportId); // 底稿编号（文档编号）
                log.setUserId(user.getId()); // 用户ID
                log.setUserName(user.getNickName()); // 用户名称
                revWriter.save(log);
            }
        }
    }

    private void updateReferences(List<HtmlControl> list) {
        // For each control with a colRef, the counterpart comes from
        // versionContext.findCounterpart. When that counterpart has a registry, its member in
        // valueDocument supplies the id; otherwise the counterpart's own id is used if it lives in
        // valueDocument. This matters because assignIds may have renumbered the caption. Failures
        // are logged and the old ref is kept.
        for (HtmlControl control : list) {
            if (!StringUtils.isEmpty(control.getColRef())) {
                boolean found = false;
                HtmlControl ctrl = versionContext.findCounterpart(control);
                if (ctrl != null) {
                    HtmlControlRegistry items = versionContext.collections.get(ctrl);
                    if (items != null) {
                        HtmlControl out = items.findControl(valueDocument);
                        if (out != null) {
                            control.setColRef(out.getId());
                            found = true;
                        }
                    } else if (ctrl.getOwnerDocument() == valueDocument) {
                        control.setColRef(ctrl.getId());
                        found = true;
                    }
                }

                if (!found) {
                    logger.error(
                            new StringBuilder("colRef not found, update fail: ").append(control.getId()).append(" @colRef=")
                                    .append(control.getColRef()).toString());
                }
            }

            if (!StringUtils.isEmpty(control.getRowRef())) {
                boolean found = false;
                HtmlControl ctrl = versionContext.findCounterpart(control);
                // A cell with both refs maps to its column caption; its row caption is the control
                // of the rowRef id in that caption's document.
                if (ctrl != null && !StringUtils.isEmpty(control.getColRef()))
                    ctrl = ctrl.getOwnerDocument() != null
                            ? ctrl.getOwnerDocument().getContentControl((String) null, control.getRowRef()) : null;
                if (ctrl != null) {
                    // The row caption found above is resolved to its value-document member in the
                    // same way as the column caption.
                    HtmlControlRegistry items = versionContext.collections.get(ctrl);
                    if (items != null) {
                        HtmlControl out = items.findControl(valueDocument);
                        if (out != null) {
                            control.setRowRef(out.getId());
                            found = true;
                        }
                    } else if (ctrl.getOwnerDocument() == valueDocument) {
                        control.setRowRef(ctrl.getId());
                        found = true;
                    }
                }

                if (!found) {
                    logger.error(
                            new StringBuilder("rowRef not found, update fail: ").append(control.getId()).append(" @rowRef=")
                                    .append(control.getRowRef()).toString());
                }
            }

            // 递归更新引用
            if (control.hasChildren()) {
                // Recursion covers nested controls, so references inside tables and rows are
                // updated as well.
                updateReferences(control.getChildren());
            }
        }
    }

    private boolean supportsDiff(MapSection section) {
        // A section opts out of diffing through a Dummy key code of NO_DIFF_MODE or through any
        // tuple reference. Both diffChildren and mergeChildren then replace its controls
        // wholesale.
        if (section.hasKeyCode(KeyActionType.Dummy, "NO_DIFF_MODE"))
            return false;

        // 含有元组引用时，保持最上级节点直接比照追加
        List<?> refs = section.getTupleRef();
        if (refs != null && !refs.isEmpty()) {
            return false;
        }

        return true;
    }

}
