/*
 * Maps raw enum texts to standard values for one enum type, and normalize looks an input up in
 * that map. Equality and hash code rest only on the QName, not on the entries.
 */
package net.obsavex.cloud.html.validation;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

import system.qizx.api.QName;

/**
 * 枚举映射项目
 */
public class EnumType extends ConcurrentHashMap<String, String>
{
    private static final long serialVersionUID = 1L;

    private final QName enumType;

    public EnumType(QName enumType)
    {
        // A null type becomes QName.Empty, so hashCode never meets null.
        this.enumType = (enumType == null) ? QName.Empty : enumType;
    }

    public QName getEnumType()
    {
        return enumType;
    }
    
    public int hashCode()
    {
    	return this.enumType.hashCode();
    }

    /**
     * Two instances are equal when they hold the same QName object, compared with ==, whatever
     * their entries.
     */
    public boolean equals(Object o)
    {
    	if (super.equals(o) && o instanceof EnumType && this.enumType == ((EnumType) o).enumType)
    	{
    		return true;
    	}
        if (o == this)
        {
            return true;
        }

        if (o == null || !(o instanceof EnumType))
        {
            return false;
        }

        EnumType e = (EnumType) o;
        if (this.enumType == e.enumType)
        {
            return true;
        }
        return false;
    }

    /**
     * 获取规范标准的枚举值.
     */
    public String normalize(String enumValue)
    {
        // Null or empty input is returned as is; mapped empty strings count as no match.
        if (StringUtils.isEmpty(enumValue))
        {
            return enumValue;
        }

        String value = null;

        // 按 '|' 拆分, 依次查找前后两部分:
        int pos = enumValue.indexOf('|');
        // Only the first '|' is used: for "A|B C" the keys tried are "A", then "B C". The space
        // split then tries "A|B" and "C".
        if (pos != -1)
        {
            value = this.get(enumValue.substring(0, pos));
            if (value != null && value.length() > 0)
            {
                return value;
            }

            value = this.get(enumValue.substring(pos + 1));
            if (value != null && value.length() > 0)
            {
                return value;
            }
        }

        // 按空格拆分, 依次查找前后两部分:
        pos = enumValue.indexOf(' ');
        if (pos != -1)
        {
            value = this.get(enumValue.substring(0, pos));
            if (value != null && value.length() > 0)
            {
                return value;
            }

            value = this.get(enumValue.substring(pos + 1));
            if (value != null && value.length() > 0)
            {
                return value;
            }
        }

        // When no part matches, the whole trimmed text is tried, and failing that the input is
        // returned unchanged.
        value = this.get(enumValue.trim());
        if (value != null && value.length() > 0)
        {
            return value;
        }

        return enumValue;
    }
}
