/*
 * Holds a flat list of HtmlControl values loaded from JSON that may be encrypted, and builds
 * indexes and a control tree over it so values can be found by tag, by id or by tuple primary key.
 * fromJson, fromJsonFile and refresh decrypt the text and read it with Jackson, either as a bare
 * array of controls or as a page object. They then call parse, which passes each control through
 * cache to fill the id map, attach it to its parent or list it as top or orphan, and add it to the
 * tag map. Lookups read those maps, and save or toJsonString serialize the page control back. The
 * maps are only consistent with the list after parse, so code that swaps the list must clear the
 * maps and parse again, as refresh does.
 */
package net.obsavex.cloud.html;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.word.data2db.Data2DbPage;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.cloud.word.service.report.RevisionContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

public class ValueDocument extends HtmlControl implements IHtmlControlCollection
{
	/**
	 * Holds the flat value list, the lock and the deleted-tuple list. Most methods treat null as
	 * an empty document, and several create an empty page control on demand.
	 */
	private HtmlPageControl pageControl;
	/**
	 * 加密密码key
	 */
	private PasswdToken passwdToken;

	/**
	 * Controls with no parent id, plus orphans whose parent id was not registered when they were
	 * cached. cache fills it, while unregisterControl and parse's orphan pass take entries out.
	 */
	private List<HtmlControl> topControls = new ArrayList<HtmlControl>();
	/**
	 * Maps an id to the first control registered under it. A later control with the same id is
	 * merged into this one by cache and never replaces it.
	 */
	private Map<String, HtmlControl> idMapped = new HashMap<String, HtmlControl>();
	/**
	 * Each value is a single HtmlControl while one control carries the tag, and an HtmlControl[]
	 * once a second one arrives, so every reader must handle both shapes.
	 */
	private Map<String, Object> tagMapped = new HashMap<String, Object>();

	private static final Logger logger = LoggerFactory.getLogger(ValueDocument.class);

	private int code = 200;
	private String message;
	/*映射模板信息*/
	private Object documentInfo;
	/**
	 * 用来管理修订版，可能为空
	 */
	private RevisionContext revisionContext;

	/**
	 * 用来管理表格单元格的映射与值获取
	 */
	private HtmlPage htmlPage;

	/**
	 * 如果valueControl包含编辑信息，是为其附加的重映射描述
	 */
	private DocumentMapping documentMapping;

	/**
	 * 
	 *the max ids for this documents
	 */
	private int lastId;

	/**
	 * Built lazily by getContentControlsFromNameWithPrimaryKey, one entry per tuple name. Each
	 * entry is filled once from tagMapped and later used by removeExtraProdTuple, so controls
	 * added after that are not in it.
	 */
	private Map<String, PartitionRows> partitionRowsByName;

	/**
	 * Never returns null: an empty page control is created and kept when none exists. The boolean
	 * argument does not change the result.
	 */
	@JSONField(deserialize = false, serialize = false)
	@JsonIgnore
	public HtmlPageControl getValueControl(boolean resolveDocument)
	{
		if (pageControl == null)
		{
			pageControl = new HtmlPageControl();
		}
		return pageControl;
	}

	/**
	 * fromJson, refresh and save call methods on this token to decrypt and encrypt, so a null
	 * token only works on paths that never reach those calls, as in main.
	 */
	public ValueDocument(PasswdToken passwdToken)
	{
		this.passwdToken = passwdToken;
	}

	/**
	 * The lock lives on the page control. Without one the document reports unlocked and setLocked
	 * does nothing.
	 */
	@Override
	@JSONField(deserialize = false, serialize = false)
	public boolean isLocked()
	{
		if (this.pageControl != null)
			return pageControl.isLocked();
		return false;
	}

	public void setLocked(boolean locked)
	{
		if (this.pageControl != null)
		{
			pageControl.setLocked(locked);
		}
	}

	/**
	 * The mapping is handed to the revision context only when both exist. setRevisionContext
	 * passes the mapping the other way, so the two setters can be called in either order.
	 */
	public void setMapping(DocumentMapping xmt)
	{
		this.documentMapping = xmt;
		if (this.documentMapping != null && this.revisionContext != null)
		{
			this.revisionContext.setMapping(this.documentMapping);
		}
	}

	/**
	 * save share data
	 */
	public void saveShareData()
	{
		// Needs both a mapping and a page control, and also uses fileName to name the output.
		if(this.documentMapping==null || pageControl==null)
			return;
	
		Map<String, Object> shareMap = new HashMap<String, Object>();
		// Keeps only non-empty values whose tag maps to an Item marked primary. The MapType check
		// guards the cast to MapItemType.
		for(HtmlControl ctrl : pageControl.getValues())
		{
			if(StringUtils.isEmpty(ctrl.getValue()))
				continue;
			
			String tag = ctrl.getTag();
			IMapInfo mapInfo = this.documentMapping.getMapping(tag);
			if(mapInfo!=null && mapInfo.getMapType()==MapType.Item)
			{
				MapItemType item = (MapItemType)mapInfo;
				if(item.getIsPrimary())
					shareMap.put(tag, ctrl.getValue());
			}
		}
		if(shareMap.size()>0)
		{
			String jstr = JSonHelper.fromObject(shareMap);
			// Drops the outer braces so the file holds only the key/value pairs. For example
			// {"A":"1","B":"2"} becomes "A":"1","B":"2".
			if(jstr.charAt(0)=='{')
				jstr = jstr.substring(1,jstr.length()-1);
			
			try
			{
				// Replaces the last extension with ".share", so "out/report.json" becomes
				// "out/report.share". Because the test is ind>0, a name whose only dot is its
				// first character keeps the whole name and gets ".share" appended.
				String shareName = this.fileName;
				int ind = this.fileName.lastIndexOf(".");
				if(ind>0) shareName = this.fileName.substring(0,ind);
				shareName += ".share";
				byte[] bytes = jstr.getBytes("UTF-8");
				IOHelper.saveAsFile(bytes, shareName);
			}
			catch (UnsupportedEncodingException ex)
			{
				// Encoding and write failures are only printed; the caller gets no signal.
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}	
	}
	
	/**
	 * 判断最近内容无否为空
	 * 
	 * @return
	 */
	@JSONField(deserialize = false, serialize = false)
	public boolean isEmpty()
	{
		// Counts only the flat list, so a document whose page control holds no values is empty
		// whether or not the maps still hold entries.
		return pageControl == null || this.pageControl.getValues().size() == 0;
	}

	/**
	 * 获取当前最大的ID
	 * 
	 * @return
	 */
	@JSONField(deserialize = false, serialize = false)
	public int getMaxId()
	{
		// Scans the flat value list and keeps the largest id read by Int32.parse. Returns 0 when
		// there is no page control or no values.
		if (this.pageControl == null)
			return 0;
		int lastId = 0;
		for (HtmlControl cv : pageControl.getValues())
		{
			int id = Int32.parse(cv.getId(), 0);
			if (id > lastId)
				lastId = id;
		}
		return lastId;
	}

	/**
	 * 生成新的缓存独一无二的ID,在加载完毕后获取一次，在后续流程中递增获取本文档中最新的ID，不确保是独一无二的
	 * 
	 * @return
	 */
	@JSONField(deserialize = false, serialize = false)
	public int getNextId()
	{
		// lastId of 0 means not yet seeded, so the first call starts from getMaxId. With ids 3 and
		// 7 loaded, the first call returns 8 and the next 9. Controls added later with larger ids
		// are not noticed, because the seed is taken only once.
		if (this.lastId == 0)
		{
			this.lastId = this.getMaxId();
		}
		this.lastId++;
		return this.lastId;
	}

	public void setValueControl(HtmlControl[] values)
	{
		// Replaces the page control but leaves idMapped, tagMapped and topControls as they are.
		// fromJson calls parse afterwards, and refresh clears the maps before parsing.
		pageControl = new HtmlPageControl();
		if (values != null)
			pageControl.getValues().addAll(Arrays.asList(values));
	}

	public void setValueControl(HtmlControl[] values, List<String> delTuples)
	{
		pageControl = new HtmlPageControl();
		if (values != null)
			pageControl.getValues().addAll(Arrays.asList(values));
		if (delTuples != null)
			pageControl.setDelTuples(delTuples);
	}

	public void setValueControl(HtmlPageControl page)
	{
		// A null page, for example from a failed read, still leaves an empty page control.
		if (page == null)
			pageControl = new HtmlPageControl();
		else
			pageControl = page;
	}

	public void addControl(HtmlControl cv)
	{
		if (cv == null)
			return;
		if (this.pageControl == null)
			pageControl = new HtmlPageControl();
		pageControl.getValues().add(cv);
		this.cache(cv, true);
	}

	@Override
	public void appendChild(HtmlControl v)
	{
		this.addControl(v);
	}

	@Override
	public void appendChild(int index, HtmlControl v)
	{
		if (v == null)
			return;
		if (this.pageControl == null)
			pageControl = new HtmlPageControl();
		// An index past the end falls back to addControl, which appends.
		if (index <= this.pageControl.getValues().size())
		{
			pageControl.getValues().add(index, v);
			this.cache(v, true);
		}
		else
		{
			this.addControl(v);
		}
	}

	public void removeControl(HtmlControl cv)
	{
		if (cv == null)
			return;
		if (this.pageControl == null)
			pageControl = new HtmlPageControl();
		// The flat list is updated before the indexes. unregisterControl returns without touching
		// them when another control owns the id.
		pageControl.getValues().remove(cv);
		unregisterControl(cv);
	}

	@Override
	public void removeChild(HtmlControl v)
	{
		this.removeControl(v);
	}

	/**
	 * 反注册最新该控件的值
	 * 
	 * @param cv
	 * @return
	 */
	private HtmlControl unregisterControl(HtmlControl cv)
	{
		// If idMapped holds a different control under this id, that control is returned and the
		// tree and tag indexes are left alone. Otherwise the id entry is dropped and cleanup
		// continues, and the method ends by returning null.
		HtmlControl current = null;
		String id = cv.getId();
		if (!StringUtils.isEmpty(id))
		{
			current = this.idMapped.get(id);
			if (current != null)
			{
				if (current != cv)
				{
					return current;
				}
				else
				{
					this.idMapped.remove(id);
				}
			}
		}
		// For a control with a parent id, the orphan list and the parent link are cleared only
		// while an orphan list exists. A control without a parent id is taken out of topControls.
		if (!StringUtils.isEmpty(cv.getParentId()))
		{
			if (this.orphanControls != null)
			{
				this.orphanControls.remove(cv);

				if (cv.getParent() != null)
				{
					cv.getParent().removeChild(cv);
				}
				cv.ownerDocument = this;
			}
		}
		else
		{
			this.topControls.remove(cv);
			cv.ownerDocument = this;
		}

		String tag = cv.getTag();
		if (!StringUtils.isEmpty(tag))
		{
			Object obj = this.tagMapped.get(tag);
			// A tag that is no longer indexed ends the method early.
			if (obj == null)
				return null;
			// A single-control entry is removed whole. An array entry is rebuilt without cv and
			// stays an array even when one or no elements remain, which the readers accept.
			if (obj instanceof HtmlControl)
			{
				this.tagMapped.remove(tag);
			}
			else
			{
				HtmlControl[] cvs = (HtmlControl[]) obj;
				if (ArrayUtils.contains(cvs, cv))
				{
					HtmlControl[] cvs2 = (HtmlControl[]) ArrayUtil.remove(cvs, cv);
					this.tagMapped.put(tag, cvs2);
				}
			}
		}
		return null;
	}

	public static ValueDocument fromJson(PasswdToken passwdToken, String json)
	{
		return fromJson(passwdToken, json, null);
	}

	public static ValueDocument fromJson(PasswdToken passwdToken, String json, String json_file)
	{
		// Decryption runs before the shape test. An empty result gives a document with no page
		// control and no indexes.
		json = passwdToken.decrypt(json);
		ValueDocument doc = new ValueDocument(passwdToken);
		if (!StringUtils.isEmpty(json))
		{

			// A leading '[' means a bare array of controls; anything else is read as a page
			// object. If readValue returns null, the matching setValueControl overload still
			// installs an empty page control before parse.
			if (json.charAt(0) == '[')
			{
				HtmlControl[] cvs = readValue(json, HtmlControl[].class, json_file);
				doc.setValueControl(cvs);
			}
			else
			{
				HtmlPageControl document = readValue(json, HtmlPageControl.class, json_file);
				doc.setValueControl(document);
			}
			doc.parse();
		}
		return doc;
	}

	public void refresh()
	{
		// The lock stops a nested refresh. The lock is taken on the old page control and released
		// on the newly read one.
		if (isLocked())
			return;
		setLocked(true);
		try
		{
			File jsonFile = new File(this.fileName);
			if (jsonFile.exists())
			{
				String json = IOHelper.readAllUtf8(this.fileName);
				json = passwdToken.decrypt(json);
				if (!StringUtils.isEmpty(json))
				{

					if (json.charAt(0) == '[')
					{
						HtmlControl[] cvs = readValue(json, HtmlControl[].class, this.fileName);
						setValueControl(cvs);
					}
					else
					{
						HtmlPageControl document = readValue(json, HtmlPageControl.class, this.fileName);
						setValueControl(document);
					}
					// The maps must be emptied before parse. Otherwise cache would find the old
					// controls under the same ids and treat every reloaded control as a duplicate
					// to merge.
					this.idMapped.clear();
					this.tagMapped.clear();
					this.topControls.clear();
					this.orphanControls = null;
					this.parse();
				}
			}
		}

		finally
		{
			setLocked(false);
		}
	}

	private static void saveErrorJson(String json, Class<?> valueType)
	{

		// Writes the raw text to error-json/<current millis>.json under the JVM temp directory.
		// Write failures are swallowed.
		String id = String.valueOf((new Date()).getTime());
		String tmpDirectory = System.getProperty("java.io.tmpdir");
		String fileName = tmpDirectory + File.separator + "error-json" + File.separator + id + ".json";
		try
		{
			IOHelper.saveAsFile(json.getBytes("UTF-8"), fileName);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Returns null after any failure, once the text has been dumped by saveErrorJson. Only a
	 * mapping error gets a second attempt, on text rewritten by findValueByTag. The unchecked cast
	 * means the caller's expected type must match valueType.
	 */
	protected static <T> T readValue(String json, Class<?> valueType, String filename)
	{
		try
		{
			return (T) objectMapper.readValue(json, valueType);
		}
		catch (JsonParseException ex)
		{
			ex.printStackTrace();
			saveErrorJson(json, valueType);
		}
		catch (JsonMappingException ex)
		{
			String json_fixed = findValueByTag(json);
			try
			{
				T v = (T) objectMapper.readValue(json_fixed, valueType);
				logger.info("json fixed, file: " + filename);
				return v;
			}
			catch (Throwable t0)
			{
				ex.printStackTrace();
				saveErrorJson(json, valueType);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			saveErrorJson(json, valueType);
		}
		return null;
	}

	//“val”:{“_calcError”:“#NAME”,”_code”:29}
	private static String findValueByTag(String json)
	{
		String src = json;
		json = StringUtils.replace(json, ",\"val\":{\"_calcError\":\"#NAME?\",\"_code\":29}", "");
		if (json.contains("_calcError"))
		{
			json = StringUtils.replace(json, "\"val\":{\"_calcError\":\"#NAME?\",\"_code\":29},", "");
		}
		int ind = json.indexOf("_calcError");
		if (ind != -1)
		{
			StringBuilder sb = new StringBuilder(json);

			while (ind != -1)
			{
				// Takes the nearest '{' before and the nearest '}' after the match, without
				// counting nesting. For {"a":1,"val":{"_calcError":"#REF!"}} the braces of the val
				// object are found and the text becomes {"a":1,"val":null}.
				int ind_from = findBracket(sb, '{', ind, false);
				int ind_to = findBracket(sb, '}', ind, true);
				if (ind_from != -1 && ind_to != -1)
				{
					sb.delete(ind_from, ind_to + 1);
					sb.insert(ind_from, "null");
					// Searches again from the start after each rewrite. The loop stops when no
					// "_calcError" is left or a brace on either side is missing.
					ind = sb.indexOf("_calcError");
				}
				else
				{
					break;
				}
			}

			return sb.toString();
		}
		return json;
	}

	private static int findBracket(StringBuilder sb, int bracket, int ind, boolean dir)
	{
		/*
		“val”:{“_calcError”:“#NAME”,”_code”:29}=>variable+“_calcError”:“#NAME”,”_code”:29
		”val”:{“_code”:29,”_calcError”:“#REF”=>”val”:{“_code”:29,”_calcError”:
		”val”:{”_calcError”: “#VALUE!”,“_calcError”: “#VALUE!”,”_calcError”: “#VALUE!”,
		”val”:{”_calcError”: “#VALUE!”}=>{”_calcError”: “#DIV/0!”,”_calcError”: “#DIV/0!”
		”val”:{“_calcError”:“#REF!”},=>”_calcError”:“#REF!”,”_calcError”:“#REF!”
		”val”:{“_calcError”:“#NUM”,”_code”:29},”val”:{“_calcError”:“#NUM”,”_code”:29},=>”_calcError”:“#NUM”
		*/
		if (dir)
		{
			// When dir is true the scan goes forward from the character after ind; otherwise it
			// goes backward from the character before it. Returns -1 when no such brace exists.
			for (int i = ind + 1; i < sb.length(); i++)
			{
				if (sb.charAt(i) == bracket)
					return i;
			}
		}
		else
		{
			for (int i = ind - 1; i > -1; i--)
			{
				if (sb.charAt(i) == bracket)
					return i;
			}
		}
		return -1;
	}

	/**
	 * One mapper is shared by readValue, save and every toJsonString call, and is configured once
	 * in the static block below.
	 */
	private static ObjectMapper objectMapper;
	private static SimpleDateFormat dateFormat;
	static
	{
		synchronized (ValueDocument.class)
		{
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			objectMapper = new ObjectMapper(); // can reuse, share globally
			objectMapper.getSerializationConfig().with(dateFormat);
			try
			{
				objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
				objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			}
			catch (Throwable ex)
			{
			}

			try
			{
				// Unknown properties and unresolved object ids are not failures on read, so extra
				// fields in stored JSON do not send readValue into its error path.
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, false);
			}
			catch (Throwable ex)
			{
			}
		}
	}

	/**
	 * A missing page control is written as "{}". Text is encrypted before the UTF-8 bytes are
	 * written, and serialization or write errors reach the caller as IOException.
	 */
	public void save(String fileName) throws IOException
	{
		String json;
		if (pageControl == null)
		{
			json = "{}";
		}
		else
		{
			json = objectMapper.writeValueAsString(pageControl);
		}
		IOHelper.saveAsFile(passwdToken.encrypt(json).getBytes("UTF-8"), fileName);
	}

	/**
	 * Unlike save, the text is not encrypted. It returns null when serialization fails.
	 */
	public String toJsonString()
	{
		String json = null;
		if (pageControl == null)
		{
			json = "{}";
		}
		else
		{
			try
			{
				json = objectMapper.writeValueAsString((pageControl));
			}
			catch (JsonProcessingException e)
			{
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * 打印控件及其子控件树
	 * @return
	 */
	public String printTreeView()
	{
		// Joins appendJson output for each top control with commas, giving "[a,b]" for two
		// controls and "[]" when there are none. Orphans appear here because they are listed in
		// topControls.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int ind = -1;
		for (HtmlControl cc : this.getTopControls())
		{
			ind++;
			if (ind != 0)
				sb.append(",");
			cc.appendJson(sb, 0);
		}
		sb.append("]");
		return sb.toString();
	}

	public String toJsonString(Data2DbPage page)
	{
		String json = null;
		if (pageControl == null)
		{
			json = "{}";
		}
		else
		{
			// These setters change the shared page control itself before it is serialized, not a
			// copy. Pagination info is added only when the page reports pagination.
			if (page != null)
			{
				pageControl.setFromDbByBoolean(true);
				if (page.isPagination())
				{
					pageControl.setPageInfo(page.getPageNum(), page.getPageSize(), page.getRecordCount());
				}
			}
			try
			{
				json = objectMapper.writeValueAsString((pageControl));
			}
			catch (JsonProcessingException e)
			{
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Returns the live list, so changes made by callers alter the document's tree roots.
	 */
	public List<HtmlControl> getTopControls()
	{
		return topControls;
	}

	/**
	 * 注意 不要进行写操作
	 * 
	 * @return
	 */
	@JSONField(deserialize = false, serialize = false)
	public Map<String, HtmlControl> getIdMapped()
	{
		return idMapped;
	}

	public String getFileName()
	{
		return fileName;
	}

	private String fileName;

	public static ValueDocument fromJsonFile(PasswdToken passwdToken, String json_file)
	{
		ValueDocument doc;
		File jsonFile = new File(json_file);
		// A missing file gives an empty page control. fileName is set in both cases so refresh,
		// saveShareData and getPageKey can use it. A failed first read is attempted once more.
		if (jsonFile.exists())
		{
			try
			{
				String json = IOHelper.readAllUtf8(json_file);
				doc = fromJson(passwdToken, json, json_file);
			}
			catch (Exception e)
			{
				String json = IOHelper.readAllUtf8(json_file);
				doc = fromJson(passwdToken, json, json_file);
			}
		}
		else
		{
			doc = new ValueDocument(passwdToken);
			doc.setValueControl((HtmlPageControl) null);
		}
		doc.fileName = json_file;

		return doc;
	}

	/**
	 * Controls whose parent id was not registered when they were cached. The field is null when
	 * there are none, and parse re-attaches entries once their parent is known.
	 */
	private List<HtmlControl> orphanControls;

	/**
	 * 注册控件,如果ID已注册，则把新控件的值与子控件并入原控件并返回新控件，否则注册成功并返回null
	 * 
	 * @param cv 新控件
	 * @return 重复的新控件
	 */
	public HtmlControl cache(HtmlControl cv, boolean insert)
	{
		// Always resolves the parent (isParse true).
		return cache(cv, insert, true);
	}

	/**
	 * 注册控件,如果ID已注册，则把新控件的值与子控件并入原控件并返回新控件，否则注册成功并返回null
	 * 
	 * @param cv 新控件
	 * @return 重复的新控件
	 */
	public HtmlControl cache(HtmlControl cv, boolean insert, boolean isParse)
	{
		// The id check comes first, so a duplicate is merged and returned before any tree or tag
		// work. It is never added to topControls or tagMapped.
		String id = cv.getId();
		if (!StringUtils.isEmpty(id))
		{
			HtmlControl current = this.idMapped.get(id);
			if (current != null)
			{
				if (current == cv)
				{
					// Caching the same instance again is a no-op that returns null.
					return null;
				}
				else
				{
					logger.warn("dupliate, old tag {} id:{}/pid:{} p:{} @{}",
							new Object[] { current.getTag(), current.getId(), current.getParentId(), System.identityHashCode(current)});
					logger.warn("dupliate, new tag {} id:{}/pid:{} p:{} @{}",
							new Object[] { cv.getTag(), cv.getId(), cv.getParentId(), System.identityHashCode(cv)});
					// The surviving control takes the newer value. Children are moved onto it from
					// a copied list, so changes to cv's children while appending cannot disturb
					// the loop.
					current.setValue(cv.getValue());
					if (cv.getChildren() != null && cv.getChildren().size() != 0)
					{
						List<HtmlControl> children = new ArrayList<HtmlControl>(cv.getChildren());
						for (HtmlControl child : children)
						{
							current.appendChild(child);
						}
						return cv;
					}
					else
					{
						return cv;
					}
				}
			}
			else
			{
				this.idMapped.put(id, cv);
			}
		}

		if (!StringUtils.isEmpty(cv.getParentId()))
		{
			// With isParse true, a registered parent gets the control through appendChild (insert)
			// or attachChild (parse). An unregistered parent puts the control in both the orphan
			// and top lists. With isParse false, a control with a parent id is neither attached
			// nor listed.
			if (isParse)
			{
				HtmlControl parent = this.idMapped.get(cv.getParentId());
				if (parent != null)
				{
					if (insert)
					{
						parent.appendChild(cv);
					}
					else
					{
						parent.attachChild(cv);
					}
				}
				else
				{
					if (this.orphanControls == null)
						this.orphanControls = new ArrayList<HtmlControl>();
					this.orphanControls.add(cv);
					this.topControls.add(cv);
					cv.ownerDocument = this;
				}
			}
		}
		else
		{
			this.topControls.add(cv);
			cv.ownerDocument = this;
		}

		String tag = cv.getTag();
		// Tag entries grow as a, then [a,b], then [a,b,c]. In insert mode a control already in the
		// array is skipped; in parse mode (insert false) it is appended without that check.
		if (!StringUtils.isEmpty(tag))
		{
			Object obj = this.tagMapped.get(tag);
			if (obj == null)
			{
				this.tagMapped.put(tag, cv);
			}
			else if (obj instanceof HtmlControl)
			{
				HtmlControl[] cvs = new HtmlControl[2];
				cvs[0] = (HtmlControl) obj;
				cvs[1] = cv;
				this.tagMapped.put(tag, cvs);
			}
			else
			{
				if (insert)
				{
					HtmlControl[] cvs = (HtmlControl[]) obj;
					if (!ArrayUtils.contains(cvs, cv))
					{
						HtmlControl[] cvs2 = (HtmlControl[]) ArrayUtil.append(cvs, cv, HtmlControl.class);
						this.tagMapped.put(tag, cvs2);
					}
				}
				else
				{
					HtmlControl[] cvs = (HtmlControl[]) obj;
					HtmlControl[] cvs2 = (HtmlControl[]) ArrayUtil.append(cvs, cv, HtmlControl.class);
					this.tagMapped.put(tag, cvs2);
				}
			}
		}
		return null;
	}

	/**
	 * 建立索引
	 */
	public void parse()
	{
		// Without a page control there is nothing to index.
		if (this.pageControl == null)
			return;
		List<HtmlControl> duplicateHtmlControls = null;
		List<HtmlControl> valueControls = this.pageControl.getValues();
		int count = valueControls.size();
		// Caches the values in list order with insert=false. A parent that appears earlier in the
		// list is attached at once; a parent that appears later leaves the child as an orphan for
		// the passes below. Any merged duplicates are collected.
		for (int i = 0; i < count; i++)
		{
			HtmlControl cv = valueControls.get(i);
			HtmlControl old = this.cache(cv, false);
			if (old != null)
			{
				if (duplicateHtmlControls == null)
					duplicateHtmlControls = new ArrayList<HtmlControl>();
				duplicateHtmlControls.add(old);
			}
		}

		if (duplicateHtmlControls != null)
		{
			// Each merged duplicate is removed from the flat list and from its parent. The log
			// then reports the survivor found through getContentControl, or an error when none is
			// found.
			for (int i = duplicateHtmlControls.size() - 1; i > -1; i--)
			{
				HtmlControl old = duplicateHtmlControls.get(i);
				valueControls.remove(old);
				String pid = old.getParentId();
				String ppTag = null;
				HtmlControl oldParent = old.getParent();
				if (oldParent != null)
				{
					oldParent.removeChild(old);
					ppTag = oldParent.getId();
				}
				logger.warn("remove dupliate, tag {} id:{}/pid:{} p:{} @{}",
						new Object[] { old.getTag(), old.getId(), pid, ppTag, System.identityHashCode(old)});
				HtmlControl left = this.getContentControl(old.getTag(), old.getId());
				if (left != null)
				{
					logger.warn("leave tag {} id:{}/pid:{} @{}",
							new Object[] { left.getTag(), left.getId(), left.getParentId(), System.identityHashCode(left)});
				}
				else
				{
					logger.error("NOT FOUND leave tag {} id:{}/pid:{} @{}",
							new Object[] { old.getTag(), old.getId(), old.getParentId(), System.identityHashCode(left)});
				}
			}
		}

		// Links any value that has a parent id but still no parent, looking the parent up by id (a
		// null tag makes getContentControl go straight to idMapped).
		for (HtmlControl cv : this.pageControl.getValues())
		{
			String p_id = cv.getParentId();
			if (!StringUtils.isEmpty(p_id) && cv.getParent() == null)
			{
				HtmlControl p_cv = this.getContentControl((String) null, p_id);
				if (p_cv != null)
				{
					p_cv.appendChild(cv);
				}
			}
		}

		if (this.orphanControls != null)
		{
			int count2 = orphanControls.size();
			// Walking backwards keeps the indices valid while removing by index. Orphans whose
			// parent is now registered are attached and dropped from both lists, and an empty list
			// is reset to null.
			for (int i = count2 - 1; i > -1; i--)
			{
				HtmlControl orphan = orphanControls.get(i);
				String p_id = orphan.getParentId();
				if (!StringUtils.isEmpty(p_id))
				{
					HtmlControl parent = this.idMapped.get(p_id);
					if (parent != null)
					{
						parent.appendChild(orphan);
						this.orphanControls.remove(i);
						this.topControls.remove(orphan);
					}
				}
			}

			if (orphanControls.size() == 0)
			{
				this.orphanControls = null;
			}
		}
	}

	public HtmlControl getContentControlFromName(String objectName)
	{
		HtmlControl cv = null;
		// Returns the tag's only control or the first of its array, and null when the tag is
		// unknown or the array is empty.
		Object result = this.tagMapped.get(objectName);
		if (result != null)
		{
			if (result instanceof HtmlControl)
			{
				return (HtmlControl) result;
			}
			else if (result instanceof HtmlControl[])
			{
				HtmlControl[] cvs = (HtmlControl[]) result;
				return cvs.length > 0 ? cvs[0] : null;
			}
		}
		return cv;
	}

	public boolean containsControl(String tag)
	{
		// Stays true after unregisterControl has emptied an array entry, because the key itself is
		// kept.
		return this.tagMapped.containsKey(tag);
	}

	@Override
	public List<HtmlControl> getContentControlsFromName(String objectName)
	{
		return getContentControlsFromName(objectName, (List<HtmlControl>) null);
	}
	
	public Object lookupContentControls(String tag)
	{
		// Returns the raw entry, which is an HtmlControl or an HtmlControl[], so callers must
		// handle both.
		if(tag!=null)
			return this.tagMapped.get(tag);
		return null;
	}

	@Override
	public List<HtmlControl> getContentControlsFromName(String objectName, List<HtmlControl> results)
	{
		// Results are appended to the caller's list when one is given. An empty name returns that
		// list unchanged.
		if (results == null)
			results = new ArrayList<HtmlControl>();
		if (StringUtils.isEmpty(objectName))
			return results;
		Object result = this.tagMapped.get(objectName);
		if (result != null)
		{
			if (result instanceof HtmlControl)
			{
				results.add((HtmlControl) result);
			}
			else if (result instanceof HtmlControl[])
			{
				HtmlControl[] cvs = (HtmlControl[]) result;
				for (HtmlControl cv : cvs)
				{
					results.add(cv);
				}
				return results;
			}
		}
		return results;
	}

	/**
	 * 移除多余的行
	 * @param tupleInfo
	 * @return
	 */
	public List<HtmlControl> removeExtraProdTuple(ITuple tupleInfo)
	{
		// Returns null unless getContentControlsFromNameWithPrimaryKey has already built a
		// partition for this tuple name.
		if (this.partitionRowsByName != null)
		{
			PartitionRows pr = this.partitionRowsByName.get(tupleInfo.getName());
			if (pr != null)
			{
				return pr.removeUntouchedRows();
			}
		}
		return null;
	}

	public List<HtmlControl> getContentControlsFromNameWithPrimaryKey(ITuple tupleInfo, String keyVal)
			throws DataModelException
	{
		if (this.partitionRowsByName == null)
			this.partitionRowsByName = new HashMap<>();

		String name = tupleInfo.getName();
		PartitionRows pr = this.partitionRowsByName.get(name);
		if (pr == null)
		{
			// The partition is stored before it is filled, so it is built only once per name, even
			// when no rows are found.
			pr = new PartitionRows(name);
			this.partitionRowsByName.put(name, pr);

			String primaryKeyName = tupleInfo.getPrimaryTag(true);
			//only one primary key for this tuple
			Object result = this.tagMapped.get(name);
			if (result != null && primaryKeyName != null)
			{
				if (result instanceof HtmlControl)
				{
					HtmlControl tuple = (HtmlControl) result;
					HtmlControl item = tuple.getContentControl(primaryKeyName);
					if (item != null)
					{
						// Each tuple is keyed by the inner text of its primary-key control, with
						// null text stored as "". Tuples without that control are left out.
						String prodCode = item.getInnerText();
						pr.addRow(prodCode == null ? "" : prodCode, tuple);
					}
				}
				else if (result instanceof HtmlControl[])
				{
					HtmlControl[] tuples = (HtmlControl[]) result;
					for (HtmlControl tuple : tuples)
					{
						HtmlControl item = tuple.getContentControl(primaryKeyName);
						if (item != null)
						{
							String prodCode = item.getInnerText();
							pr.addRow(prodCode == null ? "" : prodCode, tuple);
						}
					}
				}
			}
		}

		// An unknown key gives a new empty list, never null.
		List<HtmlControl> val = pr.getRows(keyVal);
		if (val == null)
			return new ArrayList<HtmlControl>();
		return val;
	}

	public void close()
	{

	}

	public List<HtmlControl> getContentControlsFromName(String tag, HtmlControl ownerControl)
	{
		List<HtmlControl> results = new ArrayList<HtmlControl>();
		if (StringUtils.isEmpty(tag))
			return results;
		Object result = this.tagMapped.get(tag);
		if (result != null)
		{
			if (result instanceof HtmlControl)
			{
				HtmlControl result2 = (HtmlControl) result;
				if (ownerControl == null)
					results.add(result2);
				else if (result2.isLogicDecedantOf(ownerControl))
					results.add(result2);
			}
			else if (result instanceof HtmlControl[])
			{
				HtmlControl[] cvs = (HtmlControl[]) result;
				// With an owner and more than 100 tagged controls, the search walks down from the
				// owner with findContentControls. For example, 150 entries trigger the owner walk,
				// while 50 entries are each checked with isLogicDecedantOf.
				if (cvs.length > 100 && ownerControl != null)
					ownerControl.findContentControls(tag, results);
				else
				{
					for (HtmlControl cv : cvs)
					{
						if (ownerControl == null || cv.isLogicDecedantOf(ownerControl))
							results.add(cv);
					}
				}
			}
		}
		return results;
	}

	public DocumentMapping getMapping()
	{
		return null;
	}

	public XmtTemplate getTemplate()
	{
		return null;
	}

	public Pair<String, InputStream> getImage(String path)
	{
		return null;
	}

	public HtmlControl getContentControl(String tag, String id)
	{
		HtmlControl cv = null;
		// The tag lookup comes first. A single control with a different id returns null at once,
		// with no id fallback, while an array with no matching id falls through to the id lookup
		// below. An empty id returns the single control or the array's first element.
		if (tag != null)
		{
			Object result = this.tagMapped.get(tag);
			if (result != null)
			{
				if (result instanceof HtmlControl)
				{
					HtmlControl result2 = (HtmlControl) result;
					if (!StringUtils.isEmpty(id))
					{
						return id.equals(result2.getId()) ? result2 : null;
					}
					else
					{
						return result2;
					}
				}
				else if (result instanceof HtmlControl[])
				{
					HtmlControl[] cvs = (HtmlControl[]) result;
					if (StringUtils.isEmpty(id))
					{
						return cvs.length > 0 ? cvs[0] : null;
					}
					else
					{
						for (HtmlControl result2 : cvs)
						{
							if (id.equals(result2.getId()))
							{
								return result2;
							}
						}
					}

				}
			}
		}

		// With a null tag only this id lookup runs, so getContentControl(null, "12") is
		// idMapped.get("12").
		if (id != null)
		{
			Object result = this.idMapped.get(id);
			if (result != null)
			{
				return result instanceof HtmlControl ? (HtmlControl) result : ((HtmlControl[]) result)[0];
			}
		}

		return cv;
	}

	public List<String> getDeletedTuples()
	{
		// Returns null, not an empty list, when there is no page control.
		if (this.pageControl != null)
			return this.pageControl.getDelTuples();
		return null;
	}

	/**
	 * 获取证券代码
	 */
	public void convertRegCodeAsInnerCode(ProdCollection prodCodeList, Set<IMapInfo> tops)
	{
		// Only ITuple entries are used. For each one, every control carrying the primary tag whose
		// text matches a registration code is rewritten with the stock code, and unmatched texts
		// are kept.
		for (IMapInfo dbmapInfo : tops)
		{
			if (dbmapInfo instanceof ITuple)
			{
				ITuple tup = (ITuple) dbmapInfo;
				String primary = tup.getPrimaryTag(true);
				List<HtmlControl> cts = this.getContentControlsFromName(primary);
				for (HtmlControl ct : cts)
				{
					ProdCode found = prodCodeList.findByRegCode(ct.getInnerText());
					if (found != null)
						ct.setText(found.getStockCode());
				}
			}
		}
	}

	/**
	 * 获取注册代码
	 * @param prodCodeList
	 * @param tops
	 */
	public void convertInnerCodeAsRegCode(ProdCollection prodCodeList, Set<IMapInfo> tops)
	{
		// Reverses convertRegCodeAsInnerCode over the same tuple primary-tag controls, leaving
		// unmatched texts as they are.
		for (IMapInfo dbmapInfo : tops)
		{
			if (dbmapInfo instanceof ITuple)
			{
				ITuple tup = (ITuple) dbmapInfo;
				String primary = tup.getPrimaryTag(true);
				List<HtmlControl> cts = this.getContentControlsFromName(primary);
				for (HtmlControl ct : cts)
				{
					// Looks up by the inner code and writes the registration code back.
					ProdCode found = prodCodeList.findByInnerCode(ct.getInnerText());
					if (found != null)
						ct.setText(found.getRegCode());
				}
			}
		}
	}

	@JsonIgnore
	public int getCode()
	{
		return code;
	}

	@JsonIgnore
	public void setCode(int code)
	{
		this.code = code;
	}

	@JsonIgnore
	public String getMessage()
	{
		return message;
	}

	@JsonIgnore
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 *  output data object to rest web response
	 *  
	 * @return
	 */
	@JSONField(deserialize = false, serialize = false)
	@JsonIgnore
	public String toIndexRestResponse()
	{
		// fastjson applies the filter to each property name it writes, nested controls included,
		// so every "tag" becomes "index-code" and the top-control list is written as "data".
		// Members marked serialize=false are not written.
		NameFilter filter = new NameFilter()
		{

			@Override
			public String process(Object object, String name, Object value)
			{
				if ("tag".equals(name))
				{
					return "index-code";
				}
				else if ("topControls".equals(name))
				{
					return "data";
				}

				return name;
			}

		};
		return  JSON.toJSONString(this, filter, new SerializerFeature[0]);

	}
	

	/**
	 * @param args
	 */
	public static void main(String[] args)
	{
		// A null token works here because nothing is encrypted or decrypted on this path.
		ValueDocument doc = new ValueDocument(null);
		HtmlControl cc = new HtmlControl();
		cc.setTag("FISP-A0001");
		cc.setValue("123.456");
		doc.addControl(cc);
		System.out.println(doc.toIndexRestResponse());

	}

	public void addDelTuple(String tag, String value)
	{
		// Does nothing without a page control.
		if (this.pageControl != null)
			this.pageControl.addDelTuple(tag, value);
	}

	/**
	 * 获取模块信息
	 */
	@JsonIgnore
	public Object getDocumentInfo()
	{
		return documentInfo;
	}

	public void setDocumentInfo(Object vslDocument)
	{
		this.documentInfo = vslDocument;
	}

	public String getMapVersion()
	{
		// Returns "" when there is no page control; the setter logs an error instead of storing
		// the value in that case.
		return this.pageControl != null ? pageControl.getMapVersion() : "";
	}

	public void setMapVersion(String mapVersion)
	{
		if (this.pageControl != null)
			this.pageControl.setMapVersion(mapVersion);
		else
			logger.error("page is null, save mapVersion info lost");
	}
	
	
	/**
	 * reset order number of valueControl, and sort child valueControls by order number. 
	 */
	public void updateOrders() 
	{
		if (pageControl == null) 
		{
	        return;
		}
		// Pre-increment from 1 numbers the flat list from 2 upward, so the first value gets order
		// 2 and the third gets 4. Each control's own child list is then sorted with
		// OrderComparator.
		int orderNum = 1;

		HtmlControl.OrderComparator comparator = new HtmlControl.OrderComparator();
		
		List<HtmlControl> valueControls = pageControl.getValues();
		for (int i = 0, size = valueControls.size(); i < size; ++i) {
			HtmlControl control = valueControls.get(i);
			control.order = ++orderNum;
		}
		for (int i = 0, size = valueControls.size(); i < size; ++i) {
			HtmlControl control = valueControls.get(i);
			if (control.hasChildren()) {
				control.getChildren().sort(comparator);
			}
		}
	}
	
	public void updateControlList() 
	{
		// Rebuilds the flat list depth-first. Each kept root is followed by its descendants, so
		// roots A(children B, C) and D give A, B, C, D. Controls whose parent is another control
		// are skipped at the top level and reached only through that parent.
		Set<HtmlControl> visited = new HashSet<HtmlControl>();
		if (pageControl == null) 
		{
			return;
		}

		List<HtmlControl> valueControls = pageControl.getValues();
		List<HtmlControl> tmps = new ArrayList<HtmlControl>(valueControls);
		valueControls.clear();
		for (int i = 0, size = tmps.size(); i < size; ++i) {
			HtmlControl control = tmps.get(i);
			if (control == null || (control.getParent() != null && control.getParent() != this)) {
				continue;
			}
			// A control reached a second time is moved to the end rather than listed twice.
			if (!visited.contains(control)) {
				valueControls.add(control);
				visited.add(control);
			} else {
				valueControls.remove(control);
				valueControls.add(control);
			}
			collectChildren(control, visited, valueControls);
		}
	}
	private void collectChildren(HtmlControl control, Set<HtmlControl> visited, List<HtmlControl> controls) 
	{
		// Visits children in list order, depth-first, moving already-visited children to the end
		// in the same way as the caller.
		if (control == null || !control.hasChildren()) {
			return;
		}
		List<HtmlControl> children = control.getChildren();
		for (HtmlControl child : children) {
			if (!visited.contains(child)) {
				controls.add(child);
				visited.add(child);
			} else {
				controls.remove(child);
				controls.add(child);
			}
			if (child.hasChildren()) { //collect children
				collectChildren(child, visited, controls);
			}
		}
	}
	
	/**
	 * 获取修订上下文
	 * @return
	 */
	public RevisionContext getRevisionContext(int sourceIdStart)
	{
		// Returns the stored context, which may be null; the argument is not used.
		return this.revisionContext;
	}

	/**
	 * 获取修订上下文是否可用
	 * @return
	 */
	@JsonIgnore
	public boolean isRevisionEnabled()
	{
		if(this.revisionContext!=null && this.revisionContext.isEnabled())
		{
			return true;
		}
		return false;
	}

	/**
	 * 设置修订上下文
	 * @param info
	 */
	public void setRevisionContext(RevisionContext info)
	{
		this.revisionContext = info;
		if(this.revisionContext!=null )
		{
			this.revisionContext.setMapping(this.documentMapping);
		}
	}

	public ValueDocument removeVanish()
	{
		try
		{
			// Only descendants of top controls are checked, not the top controls themselves. A
			// RuntimeException is logged and the document is still returned, so callers can chain.
			List<HtmlControl> top = this.getTopControls();
			if (CollectionUtils.isNotEmpty(top))
			{
				for (HtmlControl child : top)
				{
					this.removeVanishChildren(child);
				}
			}
		}
		catch (RuntimeException e)
		{
			logger.error("remove vanish", e);
		}
		return this;
	}

	private void removeVanishChildren(HtmlControl parent)
	{
		if (parent == null)
		{
			return;
		}
		if (parent.hasChildren())
		{
			// Walking from the end means that if remove detaches the child from this list, the
			// children still to be visited keep their indices. The subtree of a vanished child is
			// not visited.
			for (int i = parent.getChildren().size() - 1; i >= 0; i--)
			{
				HtmlControl child = parent.getChildren().get(i);
				if (child.isVanish())
				{
					child.remove();
				}
				else 
				{
					removeVanishChildren(child);
				}
			}
		}
	}
	/**
	 * 获取页面对象
	 * 
	 * @return
	 */
	@JsonIgnore
	public HtmlPage getHtmlPage(boolean generateIfNeed)
	{
		// Returns the stored page, which may be null; the flag does not create one.
		return htmlPage;
	}

	/**
	 * 设置页面对象
	 * @param info
	 */
	public void setHtmlPage(HtmlPage info)
	{
		this.htmlPage = info;
	}

	/**
	 *  获得页面映射标识，常用于从缓存中注册与获取数据
	 *  
	 * @return
	 */
	public String getPageKey(boolean control)
	{
		// The page id is followed by "-scenario" when a scenario value exists, so P1 with scenario
		// S gives "P1-S". Without a page, every ".json" is removed from the file name given by
		// IOHelper.getFileName. Otherwise the key is "".
		if (this.htmlPage != null)
		{
			String key = this.htmlPage.getPageId();
			if (!StringUtils.isEmpty(this.htmlPage.getScenarioValue()))
			{
				key += "-" + this.htmlPage.getScenarioValue();
			}
			return key;
		}
		else if (!StringUtils.isEmpty(this.getFileName()))
		{
			return StringUtils.replace(IOHelper.getFileName(this.getFileName()), ".json", "");
		}
		return "";

	}
}
