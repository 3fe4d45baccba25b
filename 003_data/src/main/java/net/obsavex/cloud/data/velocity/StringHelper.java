/*
 * Static text helpers for numeric and label strings: they add thousands separators and bracketed
 * negatives to numbers, convert percent changes between signed and worded forms, normalize times,
 * dates and line breaks, strip numbering and brackets from labels, read positions out of coded
 * cell addresses, detect tag markup and compare dotted versions. The percent-change formatters
 * pass their input through the two-argument trimPercentChange, which uses the class's own
 * character-set trimStart and trimEnd and reports direction back through a map. The one-argument
 * form goes through trimWhitespace and isSpaceChar instead, and getPureText relies on
 * removeBrackets. Shared state is limited to the logger, the whitespaceChars table and the
 * blockTags set, all set up during class initialization.
 */
package net.obsavex.cloud.data.velocity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;
import system.qizx.api.util.time.Date;
import system.xmlmind.util.StringUtil;

public class StringHelper 
{
	  private static final Logger logger = LoggerFactory.getLogger(StringHelper.class);

	    /**
	     * Treats an empty string as null before the null-safe comparison, so "" equals null and ""
	     * equals ""; other values compare case-sensitively.
	     */
	    public static boolean equals(String v1, String v2)
	    {
	        if (v1 != null && v1.length() == 0)
	            v1 = null;
	        if (v2 != null && v2.length() == 0)
	            v2 = null;

	        return org.apache.commons.lang.StringUtils.equals(v1, v2);
	    }

	    /**
	     * Checks only the character set, not the layout: every character must be a digit,
	     * whitespace, '.', '+', '-', an em dash, an ASCII or full-width comma, or '%'. So
	     * "1,234.5%" and even "--" pass, while "1e5" fails on the 'e'. Null and empty give false.
	     */
	    public static boolean isDecimal(String text)
	    {
	        if (text == null || text.length() == 0)
	            return false;

	        for (char ch : text.toCharArray())
	        {
	            if (!(Character.isDigit(ch) || Character.isWhitespace(ch) || ch == '.' || ch == '-' || ch == '—' || ch == '+' || ch == ',' || ch == '%' || ch == '，'))
	            {
	                return false;
	            }
	        }

	        return true;
	    }
	    
	    /**
	     * Adds thousands separators to a number, keeping its fraction digits as BigDecimal prints
	     * them. Existing commas of either width are dropped first. A leading '-' or a value
	     * wrapped in ASCII or full-width parentheses marks a negative, which is restored in the
	     * same style. Text BigDecimal cannot parse comes back as the original argument, untrimmed.
	     */
	    public static String formatComma(String text)
	    {
	        if (StringUtils.isEmpty(text))
	        {
	            return "";
	        }

	        String value = text.trim().replace(",", "").replace("，", "");
	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        BigDecimal val = new BigDecimal(0);
	        boolean parsable = false;
	        boolean minus = false;
	        boolean plus = false;
	        boolean bracket = false;
	        // ch and ch2 are the first and last characters after comma removal; brackets count
	        // only when both ends match, so "(12" is left as is and then fails to parse.
	        char ch = value.charAt(0);
	        char ch2 = value.charAt(value.length() - 1);

	        if (ch == '-')
	        {
	            minus = true;
	            value = value.substring(1);
	        }
	        else if (ch == '+')
	        {
	            plus = true;
	            value = value.substring(1);
	        }
	        else if ((ch == '(' || ch == '（') && (ch2 == ')' || ch2 == '）'))
	        {
	            bracket = true;
	            minus = true;
	            // Keeps the characters between the two brackets: for "(1234)" this is substring(1,
	            // 5), giving "1234".
	            value = value.substring(1, 1 + value.length() - 2);
	        }
	        else if (value.charAt(0) == '+')
	        {
	            value = value.substring(1);
	        }

	        try
	        {
	            // BigDecimal rejects letters, '%', inner spaces and a second sign; such inputs
	            // fall through to the final return.
	            val = new BigDecimal(value);
	            parsable = true;
	        }
	        catch (NumberFormatException e)
	        {
	        }

	        if (parsable)
	        {
	            String temp = String.valueOf(val);
	            // Values of at most three characters, such as "999" or "1.5", need no grouping, so
	            // only the minus sign or brackets are re-applied here.
	            if (temp.length() <= 3)
	            {
	                if (minus)
	                {
	                    if (bracket)
	                    {
	                        temp = "(" + temp + ")";
	                    }
	                    else
	                    {
	                        temp = "-" + temp;
	                    }
	                }

	                return temp;
	            }

	            // i ends up at the last digit of the integer part: the index before the dot, or
	            // the last index when there is no dot.
	            int dotPos = temp.indexOf('.');
	            StringBuilder sb = new StringBuilder(temp);
	            int i = 0;
	            if (dotPos == -1)
	            {
	                i = temp.length();
	            }
	            else
	            {
	                i = dotPos;
	            }
	            i--;

	            // insert a thousands separator every three digits of the integer part
	            int numSeg = 0;
	            // For "1234567", i starts at 6; the count reaches 3 at i = 4, giving "1234,567",
	            // and again at i = 1, giving "1,234,567". Walking left and inserting at i never
	            // shifts the positions still to be visited, and stopping at i > 0 keeps a comma
	            // off the front.
	            for (; i > 0; i--)
	            {
	                numSeg++;
	                if (numSeg == 3)
	                {
	                    sb.insert(i, ',');
	                    numSeg = 0;
	                }
	            }

	            // Signs are added after grouping so they do not shift the digit positions the loop
	            // counted.
	            if (minus)
	            {
	                if (bracket)
	                {
	                    sb.insert(0, '(').append(')');
	                }
	                else
	                {
	                    sb.insert(0, '-');
	                }
	            }

	            // The '+' stripped before parsing is put back in front of the grouped digits.
	            if (plus)
	            {
	                sb.insert(0, '+');
	            }

	            return sb.toString();
	        }

	        // Unparsable input returns the caller's text, commas and spaces included.
	        return text;
	    }

	    /**
	     * Leading and trailing words that the percent-change methods below strip from input and
	     * add to output.
	     */
	    private static final String increaseText = "增加";
	    private static final String decreaseText = "减少";
	    private static final String percentPointSuffix = "个百分点";

	    /**
	     * Turns worded percent-change text into a signed number string: all isSpaceChar characters
	     * are removed, leading increaseText and decreaseText and trailing percentPointSuffix are
	     * stripped with StringUtil, and a '-' is prefixed when stripping decreaseText shortened
	     * the text. It does not check that what remains is numeric.
	     */
	    public static String trimPercentChange(String value)
	    {
	        boolean decrease = false;
	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        value = trimWhitespace(value);

	        value = StringUtil.trimStart(value, increaseText);

	        String trimed = StringUtil.trimStart(value, decreaseText);
	        // Direction is detected by length: if stripping decreaseText removed anything, the
	        // value is a decrease.
	        if (value.length() != trimed.length())
	        {
	            value = trimed;
	            decrease = true;
	        }

	        value = StringUtil.trimEnd(value, percentPointSuffix);

	        if (decrease)
	        {
	            value = "-" + value;
	        }

	        return value;
	    }

	    // the "temp" entry of minus tells whether the value was a decrease
	    public static String trimPercentChange(String value, Map<String, Boolean> minus)
	    {
	        // The "temp" entry is written before any return, so callers can always read it, even
	        // for empty input; each call overwrites it.
	        minus.put("temp", false);

	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        // Uses this class's trimStart and trimEnd, which strip characters found anywhere in
	        // the given text rather than an exact prefix or suffix. No whitespace is removed here,
	        // so a leading space stops the stripping at once.
	        value = trimStart(value, increaseText);

	        String trimed = trimStart(value, decreaseText);
	        if (value.length() != trimed.length())
	        {
	            value = trimed;
	            minus.put("temp", true);
	        }

	        value = trimEnd(value, percentPointSuffix);

	        return value;
	    }

	    /**
	     * Removes trailing characters while each one occurs somewhere in replaces; order and
	     * repetition in replaces do not matter. With replaces "xy", "abyx" gives "ab" and "yxy"
	     * gives "". Null or empty str, and null or empty replaces, return str as given.
	     */
	    public static String trimEnd(String str, String replaces)
	    {
	        if (StringUtils.isEmpty(str) || replaces == null || replaces.length() <= 0)
	            return str;

	        String isReplaced = replaces;

	        char[] chars = str.toCharArray();

	        for (int i = chars.length - 1; i >= 0; i--)
	        {

	            if (!isReplaced.contains(String.valueOf(chars[i])))
	            {
	                return str;
	            }
	            else
	            {
	                // Cutting to length i drops exactly the character just checked, because str
	                // and chars agree on every index below i.
	                str = str.substring(0, i);
	            }

	        }

	        return str;
	    }

	    /**
	     * Mirror of trimEnd from the front: with replaces "xy", "yxab" gives "ab". Each removal
	     * shortens str by one while i advances, so chars[i] is always the current first character
	     * of str.
	     */
	    public static String trimStart(String str, String replaces)
	    {
	        if (StringUtils.isEmpty(str) || replaces == null || replaces.length() <= 0)
	            return str;

	        String isReplaced = replaces;
	        char[] chars = str.toCharArray();

	        for (int i = 0; i < chars.length; i++)
	        {

	            if (!isReplaced.contains(String.valueOf(chars[i])))
	            {
	                return str;
	            }
	            else
	            {
	                str = str.substring(1);
	            }
	        }

	        return str;
	    }

	    /**
	     * Returns defaultValue for null and for the empty string; whitespace-only text counts as
	     * present.
	     */
	    public static String nvl(String text, String defaultValue)
	    {
	        if (StringUtils.isEmpty(text))
	        {
	            return defaultValue;
	        }

	        return text;
	    }

	    /**
	     * Rewrites a number as percent-change wording, with the direction word in front and
	     * percentPointSuffix behind. Direction comes from stripped wording, read back through the
	     * "temp" entry, or from a leading '-' or enclosing brackets: "(1.5)" becomes the decrease
	     * word, "1.5" and the suffix, while "2" gets the increase word. Blank results give "", "0"
	     * is returned bare, and anything BigDecimal rejects, such as "1.5%", returns the original
	     * input.
	     */
	    public static String formatPercentChange(String value)
	    {
	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        String original = value;
	        boolean decrease = false;

	        Map<String, Boolean> minus = new HashMap<String, Boolean>();
	        value = trimPercentChange(value, minus);

	        // Unboxing cannot meet a missing entry, because trimPercentChange always stores
	        // "temp".
	        decrease = minus.get("temp");

	        if (value.length() > 0)
	        {
	            char first = value.charAt(0);
	            char last = value.charAt(value.length() - 1);

	            // A leading '-' is dropped and recorded as a decrease; "-" alone becomes "" and so
	            // ends as an empty result.
	            if (first == '-')
	            {
	                decrease = true;
	                if (value.length() > 1)
	                {
	                    value = value.substring(1);
	                }
	                else
	                {
	                    value = "";
	                }
	            }
	            else if ((first == '(' || first == '（') && (last == ')' || last == '）'))
	            {
	                // Keeps only the inside of a bracketed value, so "(3)" becomes "3"; the two
	                // bracket widths may be mixed.
	                value = value.substring(1, 1 + value.length() - 2);

	                decrease = true;
	            }

	            if (!(value.equals("-") || StringUtils.isEmpty(value)))
	            {
	                // A bare "0" is returned without wording, so zero gets no direction word.
	                if (!value.equals("0"))
	                {
	                    BigDecimal val = new BigDecimal(0);
	                    boolean parsed = false;
	                    try
	                    {
	                        val = new BigDecimal(value);
	                        parsed = true;
	                    }
	                    catch (NumberFormatException e)
	                    {

	                    }

	                    if (parsed)
	                    {

	                        if (decrease)
	                        {
	                            value = "减少" + value + "个百分点";
	                        }
	                        else
	                        {
	                            value = "增加" + value + "个百分点";
	                        }

	                    }
	                    else
	                    {
	                        // Text that fails to parse comes back exactly as passed in, words and
	                        // brackets included.
	                        value = original;
	                    }
	                }
	            }
	            else
	            {
	                value = "";
	            }
	        }

	        return value;
	    }

	    /**
	     * Same parsing as formatPercentChange, but the direction is written as a '+' or '-' sign
	     * in front, with percentPointSuffix behind, so "(1.5)" becomes "-1.5" plus the suffix.
	     * Empty, "0" and unparsable inputs follow the same rules as there.
	     */
	    public static String formatPercentChangeSign(String value)
	    {
	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        String original = value;
	        boolean decrease = false;

	        Map<String, Boolean> minus = new HashMap<String, Boolean>();
	        value = trimPercentChange(value, minus);

	        decrease = minus.get("temp");

	        if (value.length() > 0)
	        {
	            char first = value.charAt(0);
	            char last = value.charAt(value.length() - 1);

	            if (first == '-')
	            {
	                decrease = true;
	                if (value.length() > 1)
	                {
	                    value = value.substring(1);
	                }
	                else
	                {
	                    value = "";
	                }
	            }
	            else if ((first == '(' || first == '（') && (last == ')' || last == '）'))
	            {
	                value = value.substring(1, 1 + value.length() - 2);

	                decrease = true;
	            }

	            if (!(value.equals("-") || StringUtils.isEmpty(value)))
	            {
	                if (!value.equals("0"))
	                {
	                    BigDecimal val = new BigDecimal(0);
	                    boolean parsed = false;
	                    try
	                    {
	                        val = new BigDecimal(value);
	                        parsed = true;
	                    }
	                    catch (NumberFormatException e)
	                    {

	                    }

	                    if (parsed)
	                    {

	                        if (decrease)
	                        {
	                            value = "-" + value + percentPointSuffix;
	                        }
	                        else
	                        {
	                            value = "+" + value + percentPointSuffix;
	                        }

	                    }
	                    else
	                    {
	                        value = original;
	                    }
	                }
	            }
	            else
	            {
	                value = "";
	            }
	        }

	        return value;
	    }

	    /**
	     * Like formatComma, but rounds half-up to two decimals before grouping and has no early
	     * exit for short values. "1234.567" becomes "1,234.57", "(5)" becomes "(5.00)", "-0.005"
	     * becomes "-0.01" and "+7" becomes "+7.00". Unparsable text returns the original argument.
	     */
	    public static String formatComma2Decimal(String text)
	    {
	        if (StringUtils.isEmpty(text))
	        {
	            return "";
	        }

	        String value = text.trim().replace(",", "").replace("，", "");
	        if (StringUtils.isEmpty(value))
	        {
	            return "";
	        }

	        BigDecimal val = BigDecimal.valueOf(0);
	        boolean parsable = false;
	        boolean minus = false;
	        boolean plus = false;
	        boolean bracket = false;
	        char ch = value.charAt(0);
	        char ch2 = value.charAt(value.length() - 1);

	        if (value.charAt(0) == '-')
	        {
	            minus = true;
	            value = value.substring(1);
	        }
	        else if ((ch == '(' || ch == '（') && (ch2 == ')' || ch2 == '）'))
	        {
	            bracket = true;
	            minus = true;
	            value = value.substring(1, 1 + value.length() - 2);
	        }

	        else if (value.charAt(0) == '+')
	        {
	            plus = true;
	            value = value.substring(1);
	        }

	        try
	        {
	            val = new BigDecimal(value);
	            parsable = true;
	        }
	        catch (NumberFormatException e)
	        {
	        }

	        if (parsable)
	        {
	            // toPlainString avoids exponent notation, so the grouping loop sees plain digits,
	            // and a scale of 2 leaves exactly two digits after the dot.
	            value = val.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

	            int dotPos = value.indexOf('.');
	            StringBuilder sb = new StringBuilder(value);

	            if (dotPos == -1)
	            {
	                sb.append(".00");
	            }
	            else
	            {
	                if (value.length() - dotPos - 1 < 2)
	                {
	                    for (int i = 2 - (value.length() - dotPos - 1); i > 0; i--)
	                    {
	                        sb.append('0');
	                    }
	                }
	            }

	            // Same grouping walk as in formatComma, counted on the rounded string: for
	            // "1234.57" the count reaches 3 at index 1, giving "1,234.57".
	            int i = 0;
	            if (dotPos == -1)
	            {
	                i = value.length();
	            }
	            else
	            {
	                i = dotPos;
	            }
	            i--;

	            // insert a thousands separator every three digits of the integer part
	            int numSeg = 0;
	            for (; i > 0; i--)
	            {
	                numSeg++;
	                if (numSeg == 3)
	                {
	                    sb.insert(i, ',');
	                    numSeg = 0;
	                }
	            }

	            if (minus)
	            {
	                if (bracket)
	                {
	                    sb.insert(0, '(').append(')');
	                }
	                else
	                {
	                    sb.insert(0, '-');
	                }

	            }

	            if (plus)
	            {
	                sb.insert(0, '+');
	            }

	            return sb.toString();
	        }

	        return text;
	    }

	    /**
	     * Parses s from start (inclusive) to end (exclusive); parseInt("ab12cd", 2, 4) gives 12.
	     * Integer.MAX_VALUE signals any failure: null s, indexes out of range or non-numeric text.
	     */
	    public static int parseInt(String s, int start, int end)
	    {
	        try
	        {
	            String substr = s.substring(start, end);
	            return Integer.parseInt(substr);
	        }
	        catch (Exception ex)
	        {
	            return Integer.MAX_VALUE;
	        }

	    }

	    /**
	     * Reads year-month-day text split on '-' and needs exactly three numeric parts; anything
	     * else, including whatever the Date constructor throws, yields null. StringUtils.split
	     * drops empty tokens, so doubled dashes are tolerated. s must not be null, since its
	     * length is read before the try.
	     */
	    public static Date tryParseDate(String s)
	    {
	        if (s.length() == 0)
	        {
	            return null;
	        }

	        String[] vals = StringUtils.split(s, '-');

	        int y = 0;
	        int m = 0;
	        int d = 0;

	        try
	        {
	            if (vals.length != 3)
	            {
	                return null;
	            }

	            y = Integer.valueOf(vals[0]);

	            m = Integer.valueOf(vals[1]);

	            d = Integer.valueOf(vals[2]);

	            return new Date(y, m, d);

	        }
	        catch (Throwable e)
	        {

	        }

	        return null;
	    }

	    /**
	     * Normalizes time text to HH:mm:ss by splitting on any single character of seperators,
	     * both colon widths among them: "9:5" gives "09:05:00" and "7" gives "07:00:00". Parts are
	     * trimmed and left-padded to two characters but never shortened or validated. Blank input
	     * or only blank parts give "", and more than three parts or an exception return the input
	     * unchanged.
	     */
	    public static String normalizeTime(String time)
	    {
	        if (StringUtils.isEmpty(time))
	        {
	            return "";
	        }

	        try
	        {
	            String seperators = "时分秒点：:";
	            // StringUtils.split treats seperators as a set of characters and merges adjacent
	            // ones, so "9::5" still yields two parts.
	            String[] vals = StringUtils.split(time, seperators);
	            boolean all_blank = true;
	            for (int i = 0; i < vals.length; i++)
	            {
	                vals[i] = vals[i].trim();
	                String val = vals[i];
	                if (!StringUtils.isEmpty(val))
	                {
	                    all_blank = false;
	                }
	            }

	            if (all_blank)
	            {
	                return "";
	            }
	            else
	            {
	                if (vals.length == 0)
	                {
	                    return "";
	                }
	                else if (vals.length == 1)
	                {
	                    return StringUtils.leftPad(vals[0], 2, '0') + ":00:00";
	                }
	                else if (vals.length == 2)
	                {
	                    StringBuilder sb = new StringBuilder(StringUtils.leftPad(vals[0], 2, '0')).append(":");

	                    sb.append(StringUtils.leftPad(vals[1], 2, '0')).append(":").append("00");

	                    return sb.toString();
	                }
	                else if (vals.length == 3)
	                {
	                    StringBuilder sb = new StringBuilder(StringUtils.leftPad(vals[0], 2, '0')).append(":");

	                    sb.append(StringUtils.leftPad(vals[1], 2, '0')).append(":");

	                    sb.append(StringUtils.leftPad(vals[2], 2, '0'));

	                    return sb.toString();
	                }

	            }

	        }
	        catch (Exception e)
	        {

	        }

	        return time;

	    }

	    /**
	     * Trims the text, then cuts off its trailing run of digits by finding the last non-digit:
	     * "abc12" becomes "abc" and "ab 12" becomes "ab ", keeping the inner space. A string made
	     * only of digits has no non-digit and comes back whole.
	     */
	    public static String trimEndNumber(String text)
	    {
	        if (StringUtils.isEmpty(text))
	        {
	            return "";
	        }

	        text = text.trim();
	        for (int i = text.length() - 1; i > -1; i--)
	        {
	            char cv = text.charAt(i);
	            if (!Character.isDigit(cv))
	            {
	                return text.substring(0, i + 1);
	            }
	        }

	        return text;
	    }

	    /**
	     * Extra characters isSpaceChar counts as space besides those Character.isWhitespace
	     * accepts; 160 is the no-break space U+00A0, which isWhitespace does not count.
	     */
	    final static char[] whitespaceChars = { 12288, ' ', '\t', '\n', '\r', (char) 160 };

	    static
	    {
	        Arrays.sort(whitespaceChars);
	    }

	    /**
	     * Decides what trimWhitespace deletes: characters strictly between '0' and '9', '-' and
	     * '.' are rejected at once, and any other character counts as space when it is in
	     * whitespaceChars or Character.isWhitespace accepts it. Tab, newline and the no-break
	     * space all return true.
	     */
	    static boolean isSpaceChar(char ch)
	    {

	        if (ch > '0' && ch < '9')
	        {
	            return false;
	        }
	        else if (ch == '-' || ch == '.')
	        {
	            return false;
	        }
	        else
	        {
	            for (int i = 0; i < whitespaceChars.length; i++)
	            {
	                if (ch == whitespaceChars[i])
	                    return true;
	            }
	        }

	        if (Character.isWhitespace(ch))
	            return true;

	        return false;
	    }

	    /**
	     * Removes every isSpaceChar character anywhere in the string, not just at the ends, so "1
	     * 234" with a trailing no-break space becomes "1234". It walks from the end so each
	     * deletion leaves the indexes still to visit unchanged. When nothing is removed the same
	     * instance is returned; null gives "".
	     */
	    public static String trimWhitespace(String number)
	    {
	        if (number == null)
	        {
	            return "";
	        }

	        StringBuilder sb = new StringBuilder();
	        sb.append(number);

	        for (int i = sb.length() - 1; i > -1; i--)
	        {
	            char ch = sb.charAt(i);
	            if (isSpaceChar(ch))
	            {
	                sb.delete(i, i + 1);
	            }
	        }

	        if (sb.length() == number.length())
	        {
	            return number;
	        }

	        number = sb.toString();

	        return number;
	    }

	    /**
	     * Deletes from the first bracketStart through the first bracketEnd after it, both
	     * included; end + 1 covers exactly one character of bracketEnd. Nesting is not tracked:
	     * "a(b(c)d)" loses "(b(c)" and keeps "ad)". Returns whether anything was deleted; an
	     * opening bracket with no closing one leaves sb untouched.
	     */
	    public static boolean removeBrackets(StringBuilder sb, String bracketStart, String bracketEnd)
	    {
	        int start = sb.indexOf(bracketStart);
	        if (start != -1)
	        {
	            int end = sb.indexOf(bracketEnd, start);
	            if (end != -1)
	            {
	                sb.delete(start, end + 1);
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Removes at most three bracketed groups. If a full-width group is found first, one ASCII
	     * group and then one more full-width group are tried; otherwise an ASCII group is tried
	     * first, then a second ASCII group and one full-width group. So "(a)b(c)" becomes "b". The
	     * same instance comes back when nothing changed; fullName must not be null.
	     */
	    public static String removeBrackets(String fullName)
	    {
	        StringBuilder sb = new StringBuilder(fullName);
	        final String bracketStart1 = "（";
	        final String bracketEnd1 = "）";
	        final String bracketStart2 = "(";
	        final String bracketEnd2 = ")";

	        if (removeBrackets(sb, bracketStart1, bracketEnd1))
	        {
	            removeBrackets(sb, bracketStart2, bracketEnd2);
	            removeBrackets(sb, bracketStart1, bracketEnd1);
	        }
	        else if (removeBrackets(sb, bracketStart2, bracketEnd2))
	        {
	            removeBrackets(sb, bracketStart2, bracketEnd2);
	            removeBrackets(sb, bracketStart1, bracketEnd1);
	        }

	        if (sb.length() == fullName.length())
	        {
	            return fullName;
	        }
	        else
	        {
	            return sb.toString();
	        }

	    }

	    /**
	     * Extracts the bare label from a numbered or prefixed item. A colon of either width within
	     * the first three characters drops everything up to it, bracketed groups are removed, a
	     * leading numbering token is cut off and a trailing colon is stripped. For "(1). abc:" the
	     * brackets go, leaving ". abc:", the space split drops ".", and the colon goes, giving
	     * "abc". For "x:abc" the colon at index 1 gives "abc". Null gives "".
	     */
	    public static String getPureText(String fullName)
	    {
	        if (fullName == null)
	        {
	            return "";
	        }
	        else
	        {
	            fullName = fullName.trim();
	        }

	        int colon = fullName.indexOf("：");

	        if (colon != -1 && colon <= 2)
	        {
	            fullName = fullName.substring(colon + 1);
	            fullName = fullName.trim();
	        }

	        colon = fullName.indexOf(":");

	        if (colon != -1 && colon <= 2)
	        {
	            fullName = fullName.substring(colon + 1);
	            fullName = fullName.trim();
	        }

	        fullName = removeBrackets(fullName);

	        String text = fullName;
	        // With two or more space-separated tokens, the first is dropped as numbering and the
	        // rest are joined with no spaces, so "1 ab cd" gives "abcd".
	        String[] numSplitSpace = StringUtils.split(text, ' ');
	        StringBuilder sb = new StringBuilder();
	        if (numSplitSpace.length >= 2)
	        {
	            for (int i = 1; i < numSplitSpace.length; i++)
	            {
	                sb.append(numSplitSpace[i]);
	            }

	            text = sb.toString();

	        }
	        else
	        {
	            // indexOf returns -1 when the character is absent, and -1 <= 2 then makes
	            // substring(0) keep the whole text; a hit at index 0 to 2 drops everything up to
	            // and including it.
	            final int dunhao = 12289;
	            int pos = fullName.indexOf(dunhao);
	            if (pos <= 2)
	            {
	                text = fullName.substring(pos + 1);
	            }
	            else
	            {
	                // Reached only when dunhao sits past index 2; an ASCII ')' at index 3 or
	                // earlier trims up to it in the same way, and no ')' at all keeps the whole
	                // text.
	                pos = fullName.indexOf(')');
	                if (pos <= 3)
	                {
	                    text = fullName.substring(pos + 1);
	                }
	                else
	                {

	                    pos = fullName.indexOf(dunhao);
	                    if (pos <= 2)
	                    {
	                        text = fullName.substring(pos + 1);
	                    }
	                }
	            }
	        }

	        // A trailing colon of either width is dropped after the numbering is removed, and the
	        // result is trimmed again.
	        if (text != null && (text.endsWith(":") || text.endsWith("：")))
	        {
	            text = text.substring(0, text.length() - 1);
	        }

	        return text == null ? "" : text.trim();
	    }

	    /**
	     * The address getters read markers T, R, C, S and '_' in that order: in "T3R10C2S0_2" the
	     * table text is "3", the row "10", the column "2" and the span "2". Here the text between
	     * the first T and the first R goes to Int32.parse with -1 as the second argument. Null or
	     * empty input gives -1, but a missing or misplaced R makes substring throw.
	     */
	    public static int getTableIDFromCellAddress(String cellAddress)
	    {
	        if (!StringUtils.isEmpty(cellAddress))
	        {
	            return Int32.parse(cellAddress.substring(cellAddress.indexOf("T") + 1, cellAddress.indexOf("R")), -1);
	        }

	        return -1;
	    }

	    /**
	     * Lower-case tag names that make isHtml return true; built once in the static block and
	     * only read afterwards.
	     */
	    static final Set<String> blockTags;
	    static
	    {
	        Set<String> tmp = new HashSet<String>();

	        tmp.add("p");
	        tmp.add("table");
	        tmp.add("tr");
	        tmp.add("td");
	        tmp.add("img");
	        tmp.add("br");
	        tmp.add("div");
	        tmp.add("span");
	        tmp.add("hr");
	        tmp.add("h1");
	        tmp.add("h2");
	        tmp.add("head");
	        tmp.add("li");
	        tmp.add("ul");
	        tmp.add("a");

	        blockTags = tmp;
	    }

	    /**
	     * Prints getPureText results for sample labels and one formatNewLine result to standard
	     * output, as a manual check with no assertions.
	     */
	    public static void main(String[] args)
	    {

	        System.out.println(StringHelper.getPureText("(1). 收到的其他与经营活动有关的现金："));

	        System.out.println(StringHelper.getPureText("其中：营业成本"));

	        System.out.println(StringHelper.getPureText("投资收益（损失以“－”号填列）"));

	        System.out.println(StringHelper.getPureText("减：所得税费用"));

	        System.out.println(StringHelper.getPureText("（一）基本每股收益(元/股)"));
	        
	        System.out.println(StringHelper.formatNewLine("（一）基本每股收益\r(元/股)"));
	    }

	    /**
	     * Reads the text between the first C and the first S. Blank input, a missing S, or an S at
	     * or before the C returns -1 without calling substring; an adjacent "CS" passes an empty
	     * string to Int32.parse.
	     */
	    public static int getColumnIndexFromCellAddress(String cellAddress)
	    {
	        if (StringUtils.isBlank(cellAddress))
	        {
	            return -1;
	        }

	        int cindex = cellAddress.indexOf("C");

	        int cellindex = cellAddress.indexOf("S");

	        if (cindex + 1 > cellindex)
	        {
	            return -1;
	        }

	        return Int32.parse(cellAddress.substring(cindex + 1, cellindex), -1);
	    }

	    /**
	     * Text between the first R and the first C; there is no blank check here, so null input or
	     * a C before the R surfaces as an exception instead of -1.
	     */
	    public static int getRowIndexFromCellAddress(String cellAddress)
	    {
	        return Int32.parse(cellAddress.substring(cellAddress.indexOf("R") + 1, cellAddress.indexOf("C")), -1);
	    }

	    /**
	     * Everything after the first '_' is parsed; with no '_', indexOf gives -1 and the whole
	     * address is passed to Int32.parse.
	     */
	    public static int getGridSpanFromCellAddress(String cellAddress)
	    {

	        int underline = cellAddress.indexOf("_");
	        return Int32.parse(cellAddress.substring(underline + 1), -1);
	    }

	    /**
	     * Scans for tags: after each '<', the characters up to the next space, tab, CR, LF or '>'
	     * form a name that is trimmed, lower-cased and looked up in blockTags. "<p>" and "<TD
	     * class=x>" return true, while "</p>" does not, since "/p" is not in the set, and "a < b"
	     * does not either. A '、' also ends a name, but then the text must also contain the
	     * matching closing tag.
	     */
	    public static boolean isHtml(String html)
	    {
	        if (StringUtils.isEmpty(html))
	        {
	            return false;
	        }

	        final int len = html.length();
	        for (int i = 0; i < len; i++)
	        {
	            char ch = html.charAt(i);

	            if (ch == '<')
	            {
	                // The inner loop does not stop at a rejected terminator, so the candidate
	                // keeps growing: for "<x p>" it tests "x" and then "x p".
	                for (int j = i + 1; j < len; j++)
	                {
	                    char ch2 = html.charAt(j);
	                    if (ch2 == ' ' || ch2 == '>' || ch2 == '\t' || ch2 == '\r' || ch2 == '\n')
	                    {
	                        String tag = html.substring(i + 1, j).trim().toLowerCase();

	                        if (blockTags != null)
	                        {
	                            if (blockTags.contains(tag))
	                            {
	                                return true;
	                            }
	                        }

	                    }
	                    else if (ch2 == '、')
	                    {
	                        String tag = html.substring(i + 1, j).trim().toLowerCase();
	                        if (blockTags != null)
	                        {
	                            if (blockTags.contains(tag))
	                            {
	                                if (html.contains("</" + tag + ">"))
	                                {
	                                    return true;
	                                }
	                            }
	                        }

	                    }
	                    else if (ch2 == '<')
	                    {
	                        // Another '<' ends this candidate; setting i to j - 1 lets the outer
	                        // loop's i++ resume exactly at that '<'.
	                        i = j - 1;
	                        break;
	                    }

	                }
	            }
	        }

	        return false;
	    }

	    /**
	     * Makes lone carriage returns into CRLF pairs: "a\rb" becomes "a\r\nb", and existing
	     * "\r\n" pairs are left alone. The first pass only decides whether a rewrite is needed, so
	     * text with no lone '\r' comes back as the same instance, uncopied. A '\r' at the very end
	     * triggers nothing by itself, but once another lone '\r' forces the rewrite, a final '\r'
	     * gets a '\n' appended too.
	     */
	    public static String formatNewLine(String html)
	    {
	        if (StringUtils.isEmpty(html))
	        {
	            return html;
	        }


	        boolean newLineNoNeedFix = true;
	        int pos = html.indexOf('\r');
	        int len = html.length();
	        while(pos != -1)
	        {	
	        	// The pos < len - 1 test keeps charAt in range and leaves a final '\r' out of the
	        	// decision.
	        	if(pos < len - 1)
	        	{	
	        		if(html.charAt(pos + 1) != '\n')
	        		{
	        			newLineNoNeedFix = false;
	        			break;
	        		}
	        	}
	        	
	        	pos = html.indexOf('\r', pos + 1);
	        }
	        
	        if (!newLineNoNeedFix)
	        {
	            StringBuilder sb = new StringBuilder(len + 10);
	            sb.append(html);

	            pos = sb.indexOf("\r");
	            while (pos != -1)
	            {	
	            	if(pos < sb.length() - 1)
	            		if(sb.charAt(pos + 1) != '\n')
	            			sb.insert(pos + 1, '\n');
	            		else
	            			;//do nothing
	            	else
                        sb.append('\n');
	            	
	                // Searching from pos + 1 lands on the '\n' just inserted or already present,
	                // so each '\r' is handled once and the loop ends.
	                pos = sb.indexOf("\r", pos + 1);	                
	            }

	            html = sb.toString();
	        }

	        return html;
	    }

	    /**
	     * 比较两个Version大小，如：比较1.1.2 与 2.3.4比较
	     * 根据1.0a < 1.0b 的顺序，将版本号分成各个部分，逐个用java规则进行比较。
	     * 
	     * @param thisVersion
	     * @param otherVersion
	     * @return 小于0、等于0或大于0
	     */
	    public static int compareVersion(String thisVersion, String otherVersion) {

	        // StringUtils.split merges adjacent dots and drops empty parts. When the common prefix
	        // is equal, the version with more parts is greater, so "1.0" < "1.0.1".
	        String[] t = StringUtils.split(thisVersion, '.');
	        String[] o = StringUtils.split(otherVersion, '.');

	        try {
		        // Parts are compared pairwise up to the shorter length. When Int32.tryParse
		        // accepts both parts, the difference of the numbers is returned, so "1.10" against
		        // "1.9" gives 1; callers get a signed difference, not just -1, 0 or 1.
		        for (int i = 0, j = Math.min(t.length, o.length); i < j; i++) {
		            String _t = t[i];
		            String _o = o[i];
		           
	                try {

		                MutableInt _ti = new MutableInt(0);
	                    MutableInt _oi = new MutableInt();
	                    if (Int32.tryParse(_t, _ti) && Int32.tryParse(_o, _oi)) {
	                        int compareTo = _ti.intValue() - _oi.intValue();

	                        if (compareTo != 0) {
	                            return compareTo;
	                        }
	                    }
	                    else
	                    {
	                    	   // Otherwise String.compareTo decides, character by character and
	                    	   // case-sensitively, returning the difference of the first unequal
	                    	   // characters or of the lengths.
	                    	   int compareTo = _t.compareTo(_o);
	                           if (compareTo != 0) {
	                                return compareTo;
	                           }
	                    }

	                } catch (Throwable e) {

		                // Anything thrown while parsing falls back to the same string comparison
		                // for this pair.
		                int compareTo = _t.compareTo(_o);
		                if (compareTo != 0) {
		                    return compareTo;
		                }
	                }
	            }
	            return t.length - o.length;
		    } catch (Exception e) {
		        // A null version makes StringUtils.split return null, and the exception from
		        // reading its length lands here: both versions are logged and 0 is returned, so
		        // such pairs compare as equal.
		        logger.error("Compare Version: " + thisVersion+ " --- " + otherVersion);
	            logger.error("Compare Version: " + e.getMessage());
		        return 0;
		    }
	    }
}
