/*
 * Holds the result table of one index query and turns it into JSON. The request constructor fixes
 * the column list: a code column and a name column chosen by the query target, then the request's
 * index columns. It also sizes the per-column arrays. initRows then creates one placeholder MemRow
 * per key and sorts the rows by stock id. Rows other than placeholders may hold nested sub-rows
 * reached through toList, and column groups are registered through getGroupColIndexes and
 * getDataDistTypes. toJson back-fills empty cells in those groups, then flattens every row level
 * into maps keyed by column alias, with the widest decimal scale seen per column.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.xdb.StkStockDict;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.utils.JSonHelper;

public class QueryResponse {
    /**
     * Orders rows by the BigDecimal in one cell, largest first. A cell past the row's length or
     * not a BigDecimal counts as null and sorts after every number. For example, 3.5 against 2.0
     * gives -1, so 3.5 comes first; 2.0 against 2.00 gives 0 because compareTo ignores scale.
     */
    static class ColumnComparator implements Comparator {
        private int columnIndex;

        ColumnComparator(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        public int compareCells(IRow row, IRow row1) {
            Object o = columnIndex < row.getCells().length ? row.getCells()[columnIndex] : null;
            Object o1 = columnIndex < row1.getCells().length ? row1.getCells()[columnIndex] : null;

            BigDecimal decimal = o instanceof BigDecimal ? (BigDecimal) o : null;
            BigDecimal decimal1 = o1 instanceof BigDecimal ? (BigDecimal) o1 : null;
            // Reference check: this is true only when both are null or the same object, and equal
            // values in different objects are settled by compareTo below.
            if (decimal == decimal1) return 0;
            if (decimal == null)
                return 1;
            if (decimal1 == null)
                return -1;
            return -decimal.compareTo(decimal1);
        }

        public int compare(Object o, Object o1) {
            return this.compareCells((IRow) o, (IRow) o1);
        }
    }


    /**
     * Orders rows by stock id in ascending String order and puts rows with a null id last; two
     * null ids compare equal.
     */
    static class StockIdComparator implements Comparator {
        public int compareStockId(IRow row, IRow row1) {
            String stockId = row.getStockId();
            String stockId2 = row1.getStockId();
            if (stockId == null && stockId2 == null)
                return 0;
            if (stockId == null)
                return 1;
            if (stockId2 == null)
                return -1;
            return stockId.compareTo(stockId2);
        }

        public int compare(Object o, Object o1) {
            return this.compareStockId((IRow) o, (IRow) o1);
        }
    }


    /**
     * Inner list that, while indexByStock is set, also records each row passed to set or add in
     * stockRowMap under the row's stock id. Only these methods update the map, and a later row
     * with the same stock id replaces the earlier entry.
     */
    class RowList extends ArrayList<IRow> {

        private static final long serialVersionUID = 1L;

        @Override
        public IRow set(int index, IRow element) {
            if (indexByStock)
                stockRowMap.put(element.getStockId(), element);
            return super.set(index, element);
        }

        @Override
        public void add(int index, IRow element) {
            if (indexByStock)
                if (element != null)
                    stockRowMap.put(element.getStockId(), element);
            super.add(index, element);
        }

        @Override
        public boolean add(IRow e) {
            if (indexByStock)
                if (e != null)
                    stockRowMap.put(e.getStockId(), e);
            return super.add(e);
        }

    }

    /**
     * Typed as RowList so every addition goes through the index-keeping overrides; indexByStock is
     * false until the request constructor sets it.
     */
    private final List<IRow> rows = new RowList();
    /**
     * Created only by the request constructor for a WarnIndexQueryRequest, together with
     * indexByStock; it stays null otherwise.
     */
    private Map<String, IRow> stockRowMap;
    private Map<String, BlockIndexValue> blockValues;
    private Map<String, StkStockDict> stkDictMap = new HashMap<String, StkStockDict>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Copies the entries into this object's own map, so later changes to the caller's map are not
     * seen; null just empties it.
     */
    public void setStkDictMap(Map<String, StkStockDict> stks) {
        stkDictMap.clear();
        if (stks == null) return;
        stkDictMap.putAll(stks);
    }

    //存储板块的平均值
    public Map<String, BlockIndexValue> getBlockValues() {
        return blockValues;
    }

    public BlockIndexValue getBlockValue(String blockId) {
        if (blockId == null || blockValues == null)
            return null;
        return blockValues.get(blockId);
    }

    public BigDecimal getBlockAvgValue(String blockId) {
        if (blockId == null || blockValues == null)
            return null;
        BlockIndexValue blockIndexValue = blockValues.get(blockId);
        if (blockIndexValue != null)
            return blockIndexValue.getAvgValue();
        return null;
    }

    /**
     * Adds or replaces one entry keyed by its block id and creates the map on first use. A null
     * argument is ignored, so getBlockValues stays null until a value is set.
     */
    public void setBlockValues(BlockIndexValue blockValues) {
        if (blockValues == null) return;
        if (this.blockValues == null) {
            this.blockValues = new HashMap<String, BlockIndexValue>();
        }
        this.blockValues.put(blockValues.getBlockId(), blockValues);
    }

    public List<IRow> getRows() {

        return rows;
    }

    /**
     * Returns null for a null or empty id. With the stock index this is a map lookup; otherwise it
     * scans the rows in order and returns the first with a matching stock id.
     */
    public IRow getRow(String stockId) {
        if (StringUtils.isEmpty(stockId)) return null;
        if (indexByStock) {
            return stockRowMap.get(stockId);
        } else {
            int size0 = rows.size();

            for (int i = 0; i < size0; i++) {
                IRow row0 = rows.get(i);
                if (stockId.equals(row0.getStockId())) return row0;
            }

        }


        return null;
    }

    /**
     * Discards the existing rows and builds one MemRow per key with the key in cell 0, then sorts
     * by stock id. Company queries take fillRows, which does the same steps.
     */
    public void initRows(Set<String> keys) {
        if (this.isQueryCompany()) {
            fillRows(keys);
            return;
        }
        rows.clear();

        // Each row gets two cells more than there are columns; with five columns, each MemRow has
        // seven cells.
        int cols = 2 + this.columns.size();

        if (indexByStock) {
            MemRow row;
            for (String key : keys) {
                row = new MemRow(cols);
                row.setStockId(key);
                row.setCell(0, key);
                rows.add(row);
                stockRowMap.put(key, row);

            }

        } else {
            MemRow row;
            for (String key : keys) {
                row = new MemRow(cols);
                row.setStockId(key);
                row.setCell(0, key);
                rows.add(row);
            }
        }
        this.sort();

    }

    private void fillRows(Set<String> keys) {
        rows.clear();
        int cols = 2 + this.columns.size();
        if (indexByStock) {
            MemRow row;
            for (String key : keys) {
                row = new MemRow(cols);
                row.setStockId(key);
                row.setCell(0, key); //预置代码

                rows.add(row);
                stockRowMap.put(key, row);

            }

        } else {
            MemRow row;
            for (String key : keys) {
                row = new MemRow(cols);
                row.setStockId(key);
                row.setCell(0, key);  //预置代码

                rows.add(row);
            }
        }
        this.sort();

    }

    public Comparator<IRow> createColumnComparator(int columnIndex) {
        return new ColumnComparator(columnIndex);
    }

    /**
     * Shared comparator with no state, used by sort.
     */
    static final StockIdComparator stockIdComparator = new StockIdComparator();
    private static final IndexInfo stockCodeIndex;
    private static final IndexInfo stockNameIndex;
    private static final IndexInfo companyCodeIndex;
    private static final IndexInfo companyNameIndex;


    static {
        // The company pair reuses the stock columns' id and name and differs only in label.
        stockCodeIndex = new IndexInfo();
        stockCodeIndex.setIndexId("stockCode");
        stockCodeIndex.setIndexName("stockCode");
        stockCodeIndex.setIndexLabel("证券代码");

        stockNameIndex = new IndexInfo();
        stockNameIndex.setIndexId("stockName");
        stockNameIndex.setIndexName("stockName");
        stockNameIndex.setIndexLabel("证券简称");

        companyCodeIndex = new IndexInfo();
        companyCodeIndex.setIndexId("stockCode");
        companyCodeIndex.setIndexName("stockCode");
        companyCodeIndex.setIndexLabel("公司代码");

        companyNameIndex = new IndexInfo();
        companyNameIndex.setIndexId("stockName");
        companyNameIndex.setIndexName("stockName");
        companyNameIndex.setIndexLabel("公司简称");
    }

    /**
     * Collections.sort is stable, so rows with equal stock ids keep their relative order; null ids
     * end up last.
     */
    public void sort() {
        Collections.sort(rows, stockIdComparator);
    }

    /**
     * Set only for a WarnIndexQueryRequest. It decides whether RowList, initRows and getRow use
     * stockRowMap.
     */
    private boolean indexByStock;


    private boolean queryCompany;

    public boolean isQueryCompany() {
        return queryCompany;
    }

    private QueryTargetType queryTarget;

    /**
     * Maps a group key to the column indexes of that group. fillEmptyCells reads the first index
     * of each array to pick the group's distribution type and skips groups whose first index is 0
     * or 1.
     */
    private Map<Integer, int[]> groupColIndexes;

    public Map<Integer, int[]> getGroupColIndexes() {
        if (groupColIndexes == null)
            groupColIndexes = new HashMap<Integer, int[]>();
        return groupColIndexes;
    }

    /**
     * Has only the stock code and name columns. queryTarget stays null, so toJson skips
     * back-filling, and dataDistTypes and columnGroupIndexes stay null.
     */
    public QueryResponse() {
        columns.add(stockCodeIndex);
        columns.add(stockNameIndex);
    }

    /**
     * Columns 0 and 1 always hold code and name, and the request's index columns follow from index
     * 2. Both int arrays get one slot per column, all zero.
     */
    public QueryResponse(IndexQueryRequest xreq) {
        queryTarget = xreq.getQueryTarget();
        if (xreq.getQueryTarget() == QueryTargetType.COMPANY) {
            queryCompany = true;
            columns.add(companyCodeIndex);//公司代码
            columns.add(companyNameIndex);//公司简称
        } else {
            columns.add(stockCodeIndex);
            columns.add(stockNameIndex);
        }
        columns.addAll(xreq.getIndexColumns());

        dataDistTypes = new int[columns.size()];
        columnGroupIndexes = new int[columns.size()];
        // Only warning requests get the stock-id index. The flag is set here, before any rows are
        // added, because RowList checks it on each add.
        if (xreq instanceof WarnIndexQueryRequest) {
            indexByStock = true;
            stockRowMap = new HashMap<String, IRow>();
        }
    }

    private final ArrayList<IndexInfo> columns = new ArrayList<IndexInfo>();

    public ArrayList<IndexInfo> getColumns() {
        return columns;
    }

    private int[] dataDistTypes;
    private int[] columnGroupIndexes;
    private int columnGroupSeq;

    public int[] getDataDistTypes() {
        return dataDistTypes;
    }

    public int[] getColumnGroupIndexes() {
        return columnGroupIndexes;
    }

    /**
     * Pre-increments, so the first call returns 1 and the counter never hands out 0, the default
     * value in columnGroupIndexes.
     */
    public int getNextColumnGroupIndex() {
        return ++columnGroupSeq;
    }

    //公司的单条或多条记录
    public static final int COMPANY_SINGLE_ROW = 2;
    //公司的多行记录
    public static final int COMPANY_MORE_ROW = 3;
    //证券的单条或多条记录
    public static final int STOCK_SINGLE_ROW = 4;

    /**
     * Like COMPANY_MORE_ROW, this type has no case in fillEmptyCells, so groups of this type are
     * left untouched.
     */
    public static final int STOCK_MORE_ROW = 5;

    /**
     * For each group whose type is COMPANY_SINGLE_ROW or STOCK_SINGLE_ROW, copies the group's
     * cells from the first entry of a row list into trailing entries that report empty for those
     * columns. It walks backwards and stops at the first entry with content, and it never writes
     * entry 0. For entries [A, B, empty, empty], it fills index 3, then 2, then stops at B.
     */
    private void fillEmptyCells() {

        //填充一个指标组合中每个指标行为空的cell
        if (groupColIndexes == null)
            return;
        for (Map.Entry<Integer, int[]> groupIndexes : groupColIndexes.entrySet()) {
            int[] mainDocIndex = groupIndexes.getValue();
            if (mainDocIndex[0] < 2) continue;//股票代码或简称，不做处理
            int distType = dataDistTypes[mainDocIndex[0]];
            switch (distType) {
                case COMPANY_SINGLE_ROW: {
                    //如果多个指标组合分布在公司的同一行里
                    for (IRow mrow : rows) {
                        if (mrow instanceof MemRow) continue;    //忽略空数据
                        List<IRow> list = mrow.toList();
                        IRow stock1 = list.get(0);
                        // When the first entry itself holds sub-rows, those sub-rows are
                        // back-filled first, but from the first entry's own values rather than
                        // from its first sub-row.
                        if (!stock1.isSingle()) {

                            List<IRow> series = stock1.toList();
                            //从后往前，用首行的值填充空cell，直到遇到非空行
                            int size1 = series.size();
                            for (int y = size1 - 1; y > 0; y--) {
                                IRow firstRow = series.get(y);
                                if (!firstRow.isEmpty(mainDocIndex)) break;//已经找到非空内容？
                                for (int k0 = 0; k0 < mainDocIndex.length; k0++) {
                                    firstRow.setCell(mainDocIndex[k0], stock1.getCellValue(mainDocIndex[k0]));
                                }
                            }
                        }

                        //从后往前，用首行的值填充空cell，直到遇到非空行
                        int rows1 = list.size();
                        for (int y = rows1 - 1; y > 0; y--) {
                            IRow firstRow = list.get(y);
                            if (!firstRow.isEmpty(mainDocIndex)) break;//已经找到非空内容？
                            for (int k0 = 0; k0 < mainDocIndex.length; k0++) {
                                firstRow.setCell(mainDocIndex[k0], stock1.getCellValue(mainDocIndex[k0]));
                            }
                        }


                    }
                }
                break;
                // Goes two levels down. For each entry after the first that holds sub-rows, every
                // sub-row that is itself a list is filled from its own first element.
                case STOCK_SINGLE_ROW: {
                    for (IRow mrow : rows) {
                        if (mrow instanceof MemRow) continue;    //忽略空数据
                        List<IRow> list = mrow.toList();
                        int rows1 = list.size();
                        for (int y = rows1 - 1; y > 0; y--) {
                            IRow stock1 = list.get(y);
                            if (!stock1.isSingle()) {
                                List<IRow> rows2 = stock1.toList();
                                for (IRow newMrow : rows2) {
                                    if (newMrow.isSingle()) continue;

                                    List<IRow> list2 = newMrow.toList();
                                    IRow stock2 = list2.get(0);
                                    int size2 = list2.size();
                                    for (int z = size2 - 1; z > 0; z--) {
                                        IRow firstRow = list2.get(z);
                                        if (!firstRow.isEmpty(mainDocIndex)) break;//已经找到非空内容？
                                        for (int k0 = 0; k0 < mainDocIndex.length; k0++) {
                                            firstRow.setCell(mainDocIndex[k0], stock2.getCellValue(mainDocIndex[k0]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


            }

        }
    }

    private void fillStockCells() {
        fillEmptyCells();
    }

    /**
     * Only the COMPANY and STOCK targets trigger back-fill; DEFAULT and a null target skip it.
     * Both branches end in fillEmptyCells.
     */
    private void fillByTarget() {
        if (this.queryTarget == QueryTargetType.COMPANY) {
            fillEmptyCells();
        } else if (this.queryTarget == QueryTargetType.STOCK) {
            fillStockCells();
        }
    }

    private String lookupCompanyId(String stockId) {
        StkStockDict stk = this.stkDictMap.get(stockId);
        if (stk != null)
            return stk.getCompanyId();
        return null;
    }

    /**
     * For stock queries only, stores the company id that stkDictMap gives for the stock id, or
     * null when the dictionary has no entry.
     */
    private void putCompanyId(Map<String, Object> map, String stockId) {
        if (queryTarget == QueryTargetType.STOCK) {
            map.put("companyId", lookupCompanyId(stockId));
        }
    }

    /**
     * For stock queries, overwrites the stockId entry the caller has just put with row.getId() and
     * stores row.getStockId() as companyId. It must therefore run after that put.
     */
    private void putStockKeys(Map<String, Object> map, IRow row) {
        if (queryTarget == QueryTargetType.STOCK) {
            map.put("stockId", row.getId());
            map.put("companyId", row.getStockId());
        }
    }

    /**
     * Serialises a map of rows (a list of maps) and decimals (alias to largest scale); an error
     * result yields only its message. The back-fill changes the rows in place, so repeated calls
     * see cells that are already filled. Null cells are left out of a row's map.
     */
    public String toJson() {
        Map datas;
        if (this instanceof ErrorResult) {
            datas = new HashMap();
            datas.put("message", ((ErrorResult) this).getErrorMessage());
            return JSON.toJSONString(datas);
        }

        fillByTarget();

        datas = new HashMap();
        List<Map<String, Object>> rowList = new ArrayList<Map<String, Object>>(rows.size());
        datas.put("rows", rowList);
        // An empty result still carries an empty rows list, plus a fixed message and no decimals
        // entry.
        if (rows.size() == 0) {
            datas.put("message", "按指定条件，没有检索出相应的数据记录。");
            return JSON.toJSONString(datas);
        }

        int columnLen = this.columns.size();
        // Holds the largest scale per column across all rows. For example, 1.5 and 2.125 in the
        // same column give 3, and a column with no BigDecimal keeps 0.
        int[] maxDecimals = new int[columnLen];
        for (IRow iRow : rows) {
            if (iRow.isSingle()) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("stockId", iRow.getStockId());
                putStockKeys(row, iRow);
                rowList.add(row);

                for (int k = 0; k < iRow.getCells().length; k++) {
                    Object cellData = iRow.getCells()[k];
                    if (cellData == null) continue;
                    row.put(this.columns.get(k).getAlias(), cellData);
                    if (cellData instanceof BigDecimal) {
                        int scale = ((BigDecimal) cellData).scale();

                        if (k < columnLen) {
                            if (scale > maxDecimals[k])
                                maxDecimals[k] = scale;
                        }
                    }
                }
                continue;
            }

            // A non-single row is flattened. Each single child becomes one output map, and each
            // non-single child adds one map per grandchild, read through its cells without further
            // nesting.
            List<IRow> stocks = iRow.toList();
            int stocklen = stocks.size();
            for (int i = 0; i < stocklen; i++) {//每组
                IRow mrow = stocks.get(i);
                if (mrow.isSingle()) {
                    Map<String, Object> row = new HashMap<String, Object>();

                    row.put("stockId", mrow.getStockId());
                    putStockKeys(row, mrow);

                    rowList.add(row);
                    int cols1 = mrow.getCells().length;
                    for (int j = 0; j < cols1; j++) {//每条记录
                        Object cellData = mrow.getCells()[j];
                        if (cellData == null) continue;
                        row.put(this.columns.get(j).getAlias(), cellData);
                        if (cellData instanceof BigDecimal) {
                            int scale = ((BigDecimal) cellData).scale();

                            if (j < columnLen) {
                                if (scale > maxDecimals[j])
                                    maxDecimals[j] = scale;
                            }
                        }

                    }

                } else {
                    List<IRow> rows2 = mrow.toList();
                    int rows2Size = rows2.size();
                    for (int k0 = 0; k0 < rows2Size; k0++) {
                        IRow mrow2 = rows2.get(k0);
                        Map<String, Object> row = new HashMap<String, Object>();
                        row.put("stockId", mrow2.getStockId());
                        putStockKeys(row, mrow2);
                        rowList.add(row);

                        int cols1 = mrow2.getCells().length;
                        for (int j = 0; j < cols1; j++) {//每条记录
                            Object cellData = mrow2.getCells()[j];
                            if (cellData == null) continue;
                            row.put(this.columns.get(j).getAlias(), cellData);
                            if (cellData instanceof BigDecimal) {
                                int scale = ((BigDecimal) cellData).scale();

                                if (j < columnLen) {
                                    if (scale > maxDecimals[j])
                                        maxDecimals[j] = scale;
                                }
                            }

                        }

                    }

                }


            }//end for

        }//end rows
        HashMap<String, Object> decimals = new HashMap<String, Object>();
        for (int i = 0; i < columnLen; i++) {
            decimals.put(this.columns.get(i).getAlias(), maxDecimals[i]);
        }

        datas.put("decimals", decimals);

        // JSonHelper is tried first, and a null or empty string falls back to fastjson. If that
        // also throws, the stack trace is printed and json keeps the value JSonHelper returned.
        String json = JSonHelper.fromObject(datas);
        if (StringUtils.isEmpty(json)) {
            try {
                json = JSON.toJSONString(datas);
            } catch (Exception e) {
                e.printStackTrace();
                datas.put("rows", null);
                datas.put("succ", "false");
            }
        }
        return json;
    }

    protected String id;

    /**
     * Carries only a message, and toJson recognises it by type and returns just that message. It
     * goes through the default constructor, so it has the stock columns and no rows.
     */
    public static class ErrorResult extends QueryResponse {
        private String message;

        public ErrorResult(String message) {
            this.message = message;
        }

        public String getErrorMessage() {
            return message;
        }

        @Override
        public boolean isError() {
            return true;
        }
    }

    public boolean isError() {
        return false;
    }

    public static QueryResponse createErrorResult(String message) {
        return new ErrorResult(message);
    }

    private Map<Integer, Boolean> groupReportTypes;

    public Map<Integer, Boolean> getGroupReportTypes() {
        if (groupReportTypes == null)
            groupReportTypes = new HashMap<Integer, Boolean>();
        return groupReportTypes;
    }

    /**
     * True when any registered group's flag differs from partReport; with no groups registered, it
     * returns false. The getter call creates the map, so groupReportTypes is not null when get
     * runs inside the loop.
     */
    public boolean isMixReport(boolean partReport) {
        boolean mixReport = false;
        Iterator<Integer> it = this.getGroupReportTypes().keySet().iterator();
        while (it.hasNext()) {
            if (partReport != groupReportTypes.get(it.next())) {
                mixReport = true;
                break;
            }
        }
        return mixReport;
    }

    private int upLimit = 15000;

    public int getUpLimit() {
        return upLimit;
    }

    /**
     * Adds up row.size() over the rows and returns true as soon as the running total exceeds
     * upLimit. For example, three rows of 6000 pass 15000 at the third row, while a total of
     * exactly 15000 returns false.
     */
    public boolean beyondLimit() {
        int maxSize = 0;
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            IRow row = rows.get(i);
            maxSize += row.size();
            if (maxSize > upLimit)
                return true;
        }
        return false;
    }
}
