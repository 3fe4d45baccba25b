/*
 * Converts HTML to plain text as a Swing parser callback. parse creates a fresh buffer, and the
 * handle methods then append to it as the parser reports tags and text. Paragraphs and line breaks
 * become CRLF. Table cells end in a tab and rows in CRLF. Comment text is dropped, and in SSF mode
 * images become attachment markers. Trailing whitespace is trimmed before the text is returned.
 */
package net.obsavex.cloud.html.validation;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTML.Attribute;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.lang3.StringUtils;

/**
 * HTML转换为纯文本格式.
 */
public class Html2PlainText extends HTMLEditorKit.ParserCallback
{
	/**
	 * 文本输出模式.<br/>
	 */
	public PlainTextMode getTextMode()
	{
		return textMode;
	}

	public void setTextMode(PlainTextMode value)
	{
		// Null resets the mode to Default, so getTextMode never returns null.
		textMode = value == null ? PlainTextMode.Default : value;
	}

	private PlainTextMode textMode = PlainTextMode.Default;
	private StringBuilder buffer;

	public Html2PlainText()
	{

	}

	/**
	 * 添加图片的映射MAP. 包括映射文件名. key 图片原名.
	 */
	public void addImgMapping(String key, String value)
	{
		if (imgMapping == null)
		{
			this.imgMapping = new HashMap<String, String>();
		}

		// Entries with a null key, or a null or empty value, are skipped, though the map is still
		// created.
		if (key != null && value != null && value.length() > 0)
		{
			imgMapping.put(key, value);
		}
	}

	private boolean inComment;
	private boolean inTable;

	private Map<String, String> imgMapping;

	public void setImgMapping(Map<String, String> imgMapping)
	{
		this.imgMapping = imgMapping;
	}

	@Override
	public void handleEndTag(Tag t, int pos)
	{
		if (t == Tag.P)
		{
			// Inside a table a closing paragraph adds no break, so cell text stays on its row.
			if (!this.inTable)
			{
				this.buffer.append("\r\n");
			}
		}
		else if (t == Tag.COMMENT)
		{
			this.inComment = false;
		}
		else if (t == Tag.TABLE)
		{
			this.inTable = false;

			// table关闭后要增加换行符:
			if (this.buffer.length() != 0 && this.buffer.charAt(this.buffer.length() - 1) != '\n')
			{
				this.buffer.append("\r\n");
			}
		}
		else if (t == Tag.TR)
		{
			// 删除末尾的tab.
			int pos1 = this.buffer.length() - 1;
			if (pos1 >= 0 && this.buffer.charAt(pos1) == '\t')
			{
				this.buffer.delete(pos1, pos1 + 1);
			}

			this.buffer.append("\r\n");
		}
		else if (t == Tag.TD)
		{
			this.buffer.append("\t");
		}
	}

	private void appendImage(Tag t, MutableAttributeSet attrs, int pos)
	{
		// Outside SSF mode images add nothing.
		if (this.getTextMode() == PlainTextMode.SSF)
		{
			String src = null, alt = "";

			for (Enumeration<?> eum = attrs.getAttributeNames(); eum.hasMoreElements();)
			{
				Object key = eum.nextElement();
				if ("src".equalsIgnoreCase(String.valueOf(key)))
				{
					src = String.valueOf(attrs.getAttribute(key));
				}
				else if ("alt".equalsIgnoreCase(String.valueOf(key)))
				{
					alt = String.valueOf(attrs.getAttribute(key));
				}
			}

			if (!StringUtils.isEmpty(src))
			{
				// For a src holding "&name=", only the text after it is used as the image name.
				int pos2 = src.indexOf("&name=");
				if (pos2 != -1)
				{
					src = src.substring(pos2 + "&name=".length());
				}

				// With a mapping set but no entry for this name, the name itself is used; with no
				// mapping, src is always used.
				String img = (this.imgMapping != null) ? imgMapping.get(src) : src;
				if (img == null)
				{
					img = src;
				}

				this.buffer.append("[[attachment:").append(img).append('|').append(alt).append("]]");
			}
		}
	}

	private String getAttributeValue(MutableAttributeSet attrs, Attribute key)
	{
		Object value = attrs.getAttribute(key);
		return (value != null) ? value.toString() : "";
	}

	/**
	 * Splits on ';' then ':' without trimming, so keys must match the text exactly. A pair without
	 * exactly one ':' maps to null, and a null or empty style gives null.
	 */
	private Map<String, String> parseStyle(String style)
	{
		if (style == null || style.length() == 0)
		{
			return null;
		}

		Map<String, String> styles = new HashMap<String, String>();
		for (String kvs : StringUtils.split(style, ';'))
		{
			String[] kv = StringUtils.split(kvs, ':');
			String value = (kv.length == 2) ? kv[1] : null;
			styles.put(kv[0], value);
		}

		return styles;
	}

	@Override
	public void handleStartTag(Tag t, MutableAttributeSet attrs, int pos)
	{
		if (t == Tag.COMMENT)
		{
			this.inComment = true;
		}
		else if (t == Tag.P)
		{
			// Starts the paragraph on a new line unless the buffer is empty or already ends with
			// '\n'.
			if (this.buffer.length() != 0 && this.buffer.charAt(this.buffer.length() - 1) != '\n')
			{
				this.buffer.append("\r\n");
			}

			// 解析css.
			String css = getAttributeValue(attrs, Attribute.STYLE);
			Map<String, String> style = parseStyle(css);
			if (style != null)
			{
				// text-indent:24.0pt;
				String indent = style.get("text-indent");

				if (!StringUtils.isEmpty(indent) && indent.endsWith("pt"))
				{
					try
					{
						double size = Double.parseDouble(indent.substring(0, indent.length() - 2));
						// Each full 12pt of indent gives two spaces: 24.0pt gives 2, so four
						// spaces. A value that fails to parse adds no indent.
						int spaces = (int) (size / 12);
						for (int i = 0; i < spaces; i++)
						{
							this.buffer.append("  "); // 12PT => 2个空格.
						}
					}
					catch (Throwable e)
					{

					}
				}
			}
		}
		else if (t == Tag.TABLE)
		{
			this.inTable = true;

			// table开始前要增加换行符:
			if (this.buffer.length() != 0 && this.buffer.charAt(this.buffer.length() - 1) != '\n')
			{
				this.buffer.append("\r\n");
			}
		}
		else if (t == Tag.IMG)
		{
			this.appendImage(t, attrs, pos);
		}
	}

	public String parse(Reader rd) throws IOException
	{
		// The buffer is created only here and in parse(String); getText and the handlers need one
		// of them to have run.
		this.buffer = new StringBuilder();

		ParserDelegator pd = new ParserDelegator();
		// The third argument tells the parser to ignore any charset declared in the HTML.
		pd.parse(rd, this, Boolean.TRUE);

		this.trimTrailingWhitespace();
		return getText();
	}

	private void trimTrailingWhitespace()
	{
		int i = this.buffer.length() - 1;
		// Deletes from the end while characters are whitespace; an all-whitespace buffer ends
		// empty.
		while (i > -1 && Character.isWhitespace(this.buffer.charAt(i)))
		{
			this.buffer.delete(i, i + 1);
			i--;
		}
	}

	@Override
	public void handleSimpleTag(Tag t, MutableAttributeSet attrs, int pos)
	{
		if (t == Tag.IMG)
		{
			this.appendImage(t, attrs, pos);
		}
		else if (t == HTML.Tag.BR)
		{
			if (this.buffer.length() != 0 && this.buffer.charAt(this.buffer.length() - 1) != '\n')
			{
				this.buffer.append("\r\n");
			}
		}
	}

	/**
	 * 转换html为 纯文本格式.
	 */
	public String parse(String html) throws IOException
	{
		// Null or empty HTML is returned unchanged and the previous buffer is kept.
		if (StringUtils.isEmpty(html))
		{
			return html;
		}

		this.buffer = new StringBuilder();
		ParserDelegator pd = new ParserDelegator();
		pd.parse(new StringReader(html), this, Boolean.TRUE);
		this.trimTrailingWhitespace();
		return getText();
	}

	@Override
	public void handleText(char[] data, int pos)
	{
		if (inComment)
		{
			return;
		}
		this.buffer.append(data);
	}

	/**
	 * @return the buffer
	 */
	public String getText()
	{
		return buffer.toString();
	}

	public static void main(String[] args)
	{
		try
		{
			// The 24pt indent puts four spaces before "1", and the closing paragraph puts a line
			// break before "2".
			String css = "<p style='text-indent:24.0pt;'>1</p><div>2</div>";

			Html2PlainText p = new Html2PlainText();
			p.parse(new StringReader(css));

			System.out.println(p.getText());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
