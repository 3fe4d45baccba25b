// Stand-in for system.lang.type.TypeContext, a class of a library no registry serves; called members only.
// Checks values against the data type definitions of a TypeInfoService.
package system.lang.type;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TypeContext {

	private final TypeInfoService service;

	public TypeContext(TypeInfoService service) {
		this.service = service;
	}

	/**
	 * Checks value against the type with that code: fixed, minimum and maximum length, pattern, date
	 * format and numeric bounds. An unknown type accepts every value. Returns the value.
	 */
	public Object parseValue(String value, String typeCode) throws TypeException {
		TypeInfo info = service == null ? null : service.getTypeInfo(typeCode);
		if (info == null)
			return value;
		String v = value == null ? "" : value;
		int len = v.length();
		if (info.getFixLength() != null && info.getFixLength() > 0 && len != info.getFixLength())
			fail(info, "长度应为" + info.getFixLength());
		if (info.getMinLength() != null && len < info.getMinLength())
			fail(info, "长度不能小于" + info.getMinLength());
		if (info.getMaxLength() != null && info.getMaxLength() > 0 && len > info.getMaxLength())
			fail(info, "长度不能大于" + info.getMaxLength());
		if (!isEmpty(info.getRegexExpression()) && !v.matches(info.getRegexExpression()))
			fail(info, "格式不正确");
		if (!isEmpty(info.getDateFormat())) {
			SimpleDateFormat f = new SimpleDateFormat(info.getDateFormat());
			f.setLenient(false);
			try {
				f.parse(v);
			} catch (ParseException e) {
				fail(info, "日期格式应为" + info.getDateFormat());
			}
		}
		if (!isEmpty(info.getMinValue()) || !isEmpty(info.getMaxValue())) {
			BigDecimal n;
			try {
				n = new BigDecimal(v.trim().replace(",", ""));
			} catch (NumberFormatException e) {
				fail(info, "不是数值");
				return value;
			}
			if (!isEmpty(info.getMinValue()) && n.compareTo(new BigDecimal(info.getMinValue().trim())) < 0)
				fail(info, "不能小于" + info.getMinValue());
			if (!isEmpty(info.getMaxValue()) && n.compareTo(new BigDecimal(info.getMaxValue().trim())) > 0)
				fail(info, "不能大于" + info.getMaxValue());
		}
		return value;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Throws with the type's own error message when it has one. */
	private static void fail(TypeInfo info, String reason) throws TypeException {
		throw new TypeException(isEmpty(info.getErrorMessage()) ? reason : info.getErrorMessage());
	}
}
