/*
 * Holds one stock trading record parsed from a '|'-separated text line, keeping the raw text
 * alongside the stock id, trade date, close price, liutongGs and total market value.
 */
package net.obsavex.cloud.word.service.tasks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 描述：交易数据信息.
 */
public class TradeData {
	private String stockId;
	private Date tradeTime;
	private BigDecimal closePrice;
	private BigDecimal liutongGs;
	private BigDecimal totalMValue;
	private String sourceText;
	
	public String getSourceText() {
		// Never returns null, so callers can use the raw line without a check.
		return sourceText != null ? sourceText : "";
	}

	/**
	 * 解析交易信息（以'|'分隔的字段）.
	 */
	public TradeData parse(String text) {
		// The raw text is kept even when it is empty or null, and fields absent from the line keep
		// their previous values.
		sourceText = text;
		if (StringUtils.isEmpty(text))
			return this;

		// Adjacent '|' separators are kept apart, so an empty field keeps its own index.
		String[] ss = StringUtils.splitPreserveAllTokens(text, '|');
		// Only indices 0, 1, 7, 13 and 18 are read; all other fields are ignored, and a line with
		// fewer than 19 fields leaves the later ones unset.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		for (int i = 0; i < ss.length; i++) {
			String item = ss[i].trim();
			switch (i) {
				case 0:
					stockId = item;
					break;
				case 1:
					try {
						// A date not in yyyyMMdd form is swallowed and leaves tradeTime unchanged,
						// which is null on a new object.
						tradeTime = fmt.parse(item);
					} catch (Exception ex) {
					}
					break;
				case 7:
					if (StringUtils.isEmpty(item))
						closePrice = BigDecimal.ZERO;
					else {
						// A non-numeric price throws NumberFormatException out of parse, unlike a
						// bad date.
						closePrice = new BigDecimal(item);
						// Rounded half up to three places: "12.5" becomes 12.500, "12.3456" 12.346.
						closePrice = closePrice.setScale(3, RoundingMode.HALF_UP);
					}
					break;
				case 13:
					if (StringUtils.isEmpty(item))
						liutongGs = BigDecimal.ZERO;
					else
						liutongGs = new BigDecimal(item);
					break;
				case 18:
					if (StringUtils.isEmpty(item))
						totalMValue = BigDecimal.ZERO;
					else {
						totalMValue = new BigDecimal(item);
						// Rounded half up to two places, so "1234.565" becomes 1234.57.
						totalMValue = totalMValue.setScale(2, RoundingMode.HALF_UP);
					}
					break;

			}
		}

		return this;
	}

	public String getStockId() {
		return stockId;
	}

	public void setStockId(String stockId) {
		this.stockId = stockId;
	}

	public Date getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(Date tradeTime) {
		this.tradeTime = tradeTime;
	}

	public BigDecimal getClosePrice() {
		return closePrice;
	}

	public void setClosePrice(BigDecimal closePrice) {
		this.closePrice = closePrice;
	}

	public BigDecimal getLiutongGs() {
		return liutongGs;
	}

	public void setLiutongGs(BigDecimal liutongGs) {
		this.liutongGs = liutongGs;
	}

	public BigDecimal getTotalMValue() {
		return totalMValue;
	}

	public void setTotalMValue(BigDecimal totalMValue) {
		this.totalMValue = totalMValue;
	}
}
